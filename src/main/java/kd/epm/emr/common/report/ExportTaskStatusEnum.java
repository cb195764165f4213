/*
 * Gives an export task's three states a stored code from "0" to "2" and a display text; nothing
 * maps a code back to a state.
 */
package kd.epm.emr.common.report;

public enum ExportTaskStatusEnum {
    RUNNING("0", "执行中"),
    SUCCESS("1", "成功"),
    FAIL("2", "失败");

    private final String code;
    private final String text;

    ExportTaskStatusEnum(String code, String text) {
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
