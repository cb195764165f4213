package kd.epm.emr.business.adanalytics.dto.spreadv2;

/** Where a field sits in the row or column fields: its index there. */
public class TableRowColInfo {
    private final int fieldIndex;

    public TableRowColInfo(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getFieldIndex() { return fieldIndex; }
}
