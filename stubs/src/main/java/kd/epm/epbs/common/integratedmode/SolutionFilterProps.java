// Stand-in for the maker's base-service module (kd.epm.epbs.common): one condition of a filter.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;

public class SolutionFilterProps implements Serializable {

    private static final long serialVersionUID = 1L;
    private String bracesLeft;
    private String fieldNumber;
    private String fieldName;
    private String condition;
    private String value;
    private String logic;
    private String bracesRight;
    private String dataType;
    private String ownerTableId;

    public String getBracesLeft() {
        return bracesLeft;
    }

    public void setBracesLeft(String bracesLeft) {
        this.bracesLeft = bracesLeft;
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

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getBracesRight() {
        return bracesRight;
    }

    public void setBracesRight(String bracesRight) {
        this.bracesRight = bracesRight;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getOwnerTableId() {
        return ownerTableId;
    }

    public void setOwnerTableId(String ownerTableId) {
        this.ownerTableId = ownerTableId;
    }
}
