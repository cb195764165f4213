// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.model): a dimension fixed for a whole calculation.
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

public class CalCommonDim implements Serializable {
    private final String dimNumber;
    private final String fieldNumber;
    private final String fieldName;
    private final String entity;
    private final CalMember member;

    public CalCommonDim(String dimNumber, String fieldNumber, String fieldName, String entity, CalMember member) {
        this.dimNumber = dimNumber;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.entity = entity;
        this.member = member;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getEntity() {
        return entity;
    }

    public CalMember getMember() {
        return member;
    }
}
