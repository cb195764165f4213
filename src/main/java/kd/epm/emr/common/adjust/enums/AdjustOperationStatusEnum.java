/*
 * Run states of an adjustment operation, with integer codes 0 to 3 and a display label;
 * getStatusByIndex maps a stored code back to its constant.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustOperationStatusEnum {
    STARTSTATUS(0, "执行中"),
    SUCCESSSTATUS(1, "成功"),
    ERRORSTATUS(2, "失败"),
    COMPLETEDSTATUS(3, "完成");

    private final int status;
    private final String text;

    AdjustOperationStatusEnum(int status, String text) {
        this.status = status;
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public static AdjustOperationStatusEnum getStatusByIndex(int v) {
        for (AdjustOperationStatusEnum e : values()) {
            // Comparing the text forms of two ints is plain equality; an unknown code such as 7
            // falls back to STARTSTATUS instead of null.
            if (java.util.Objects.equals(String.valueOf(e.status), String.valueOf(v))) {
                return e;
            }
        }
        return STARTSTATUS;
    }
}
