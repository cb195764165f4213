// Stand-in for the maker's base-service module (kd.epm.epbs.common): a field written by a write-target node, with the source field it takes its value from.
package kd.epm.epbs.common.integratedmode;

public class WriteTargetField extends TableField {

    private static final long serialVersionUID = 1L;
    private String bizModelErDataTypeEnumCode;
    private String defaultValue;
    private String sourceFieldName;
    private String sourceFieldNumber;
    private String sourceFieldFromTable;

    public String getBizModelErDataTypeEnumCode() {
        return bizModelErDataTypeEnumCode;
    }

    public void setBizModelErDataTypeEnumCode(String bizModelErDataTypeEnumCode) {
        this.bizModelErDataTypeEnumCode = bizModelErDataTypeEnumCode;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getSourceFieldNumber() {
        return sourceFieldNumber;
    }

    public void setSourceFieldNumber(String sourceFieldNumber) {
        this.sourceFieldNumber = sourceFieldNumber;
    }

    public String getSourceFieldFromTable() {
        return sourceFieldFromTable;
    }

    public void setSourceFieldFromTable(String sourceFieldFromTable) {
        this.sourceFieldFromTable = sourceFieldFromTable;
    }
}
