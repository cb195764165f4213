/*
 * Tells whether an analysis document is a stored file (value "0") or a hyperlink (value "1"), with
 * its display text.
 */
package kd.epm.emr.common.analysis;

public enum DocumentType {
    FILE("0", "文件"),
    HYPERLINK("1", "超链接");

    private final String value;
    private final String text;

    DocumentType(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
