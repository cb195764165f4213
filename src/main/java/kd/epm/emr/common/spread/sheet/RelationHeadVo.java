/*
 * Holds one relation-model field value for a header cell and answers the IHeadVo methods from it.
 * With dimMember set, id, number and name come from that member. Without one, id is null and both
 * number and name are the text of fieldVal. fieldName, metric and page change only through their
 * setters, and the constructor leaves them unset.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;

/**
 * A field value in a header cell of a relation model analysis: the field, the value shown
 * (fieldVal) and the stored value it came from (sourceVal); for a dimension field, dimMember is
 * the member with its expand state.
 */
public class RelationHeadVo implements IHeadVo, Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private String fieldName;
    private Object fieldVal;
    /**
     * None of the IHeadVo methods read this value.
     */
    private Object sourceVal;
    private boolean metric;
    private boolean page;
    private MutilHeadVo dimMember;

    public RelationHeadVo() {
    }

    public RelationHeadVo(String fieldNumber, Object fieldVal, Object sourceVal) {
        this.fieldNumber = fieldNumber;
        this.fieldVal = fieldVal;
        this.sourceVal = sourceVal;
    }

    @Override
    public Long getId() {
        return dimMember == null ? null : dimMember.getId();
    }

    @Override
    public String getNumber() {
        // Example: with no member, fieldVal Integer 42 gives "42" for both number and name, and a
        // null fieldVal gives null.
        return dimMember == null ? (fieldVal == null ? null : fieldVal.toString()) : dimMember.getNumber();
    }

    @Override
    public String getName() {
        return dimMember == null ? (fieldVal == null ? null : fieldVal.toString()) : dimMember.getName();
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getFieldVal() {
        return fieldVal;
    }

    public void setFieldVal(Object fieldVal) {
        this.fieldVal = fieldVal;
    }

    public Object getSourceVal() {
        return sourceVal;
    }

    public void setSourceVal(Object sourceVal) {
        this.sourceVal = sourceVal;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    /** The field is a page (paged) field of the area. */
    public boolean isPage() {
        return page;
    }

    public void setPage(boolean page) {
        this.page = page;
    }

    public MutilHeadVo getDimMember() {
        return dimMember;
    }

    public void setDimMember(MutilHeadVo dimMember) {
        // Setting a member switches getId, getNumber and getName over to it; fieldVal stays stored
        // but they no longer report it.
        this.dimMember = dimMember;
    }
}
