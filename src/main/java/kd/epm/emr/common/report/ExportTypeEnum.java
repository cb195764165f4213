/*
 * Gives the two export kinds, REPORT and TEMPLATE, a stored code, "1" or "2", and a display text.
 */
package kd.epm.emr.common.report;

public enum ExportTypeEnum {
    REPORT("1", "报表"),
    TEMPLATE("2", "模板");

    private final String code;
    private final String text;

    ExportTypeEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
