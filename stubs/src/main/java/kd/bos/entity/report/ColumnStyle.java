// Stand-in for the host platform (kd.bos): the style of a report column.
package kd.bos.entity.report;

public class ColumnStyle implements java.io.Serializable {
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
