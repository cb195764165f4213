package kd.epm.emr.business.adanalytics.dto.spreadv2;

/** Where a field sits in the row or column fields: its index there. */
public class TableRowColInfo {
    private final String fieldNumber;
    private final int fieldIndex;

    public TableRowColInfo(String fieldNumber, int fieldIndex) {
        this.fieldNumber = fieldNumber;
        this.fieldIndex = fieldIndex;
    }

    public String getFieldNumber() { return fieldNumber; }
    public int getFieldIndex() { return fieldIndex; }
}
