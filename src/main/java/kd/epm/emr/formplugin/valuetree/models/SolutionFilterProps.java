/*
 * Serializable bean for one filter condition. Its fields are set one by one through setters or,
 * for five of them, through the second constructor. equals and hashCode look only at fieldNumber,
 * fieldName and ownerId. Sets and maps therefore treat two conditions on the same field of the
 * same owner as one, whatever their value, operator, logic, braces or model ids.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;
import java.util.Objects;

/** One filter condition of a value tree solution: field, operator, value, and the node (owner) it belongs to. */
public class SolutionFilterProps implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private String fieldName;
    private String displayName;
    private String condition;
    /**
     * An Object, so it holds whatever the condition compares against; nothing here checks it
     * against dataType.
     */
    private Object value;
    /**
     * When the object is built through the constructor, this holds the String from
     * SolutionFilterDataTypeEnum.getValue and not the enum itself.
     */
    private String dataType;
    private String logic;
    private String bracesLeft;
    private String bracesRight;
    private String ownerId;
    private String ownerTableId;
    private String modelId;
    private String bizModelId;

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getBracesLeft() {
        return bracesLeft;
    }

    public void setBracesLeft(String bracesLeft) {
        this.bracesLeft = bracesLeft;
    }

    public String getBracesRight() {
        return bracesRight;
    }

    public void setBracesRight(String bracesRight) {
        this.bracesRight = bracesRight;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerTableId() {
        return ownerTableId;
    }

    public void setOwnerTableId(String ownerTableId) {
        this.ownerTableId = ownerTableId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    /**
     * Leaves every field null; callers fill them through the setters.
     */
    public SolutionFilterProps() {
    }

    public SolutionFilterProps(String fieldNumber, String fieldName, String condition, Object value,
            SolutionFilterDataTypeEnum dataType) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.condition = condition;
        this.value = value;
        // A null enum leaves dataType null instead of throwing.
        this.dataType = dataType == null ? null : dataType.getValue();
    }

    /** Two conditions are the same filter field when field, name and owner agree. */
    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and it accepts subclasses, which are compared on the same
        // three fields.
        if (!(o instanceof SolutionFilterProps)) {
            return false;
        }
        SolutionFilterProps p = (SolutionFilterProps) o;
        // Example: two conditions with fieldNumber "amount", the same fieldName and ownerId "n1",
        // one with value 10 and one with 20, are equal. A HashSet therefore keeps only the first
        // one added.
        return Objects.equals(fieldNumber, p.fieldNumber) && Objects.equals(fieldName, p.fieldName)
                && Objects.equals(ownerId, p.ownerId);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal conditions always share a hash.
        return Objects.hash(fieldNumber, fieldName, ownerId);
    }
}
