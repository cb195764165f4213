// Stand-in for the host platform (kd.bos): the style of one report/list cell.
package kd.bos.entity.report;

public class CellStyle implements java.io.Serializable {
    private int row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public void setRow(Integer row) {
        this.row = row == null ? 0 : row;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
