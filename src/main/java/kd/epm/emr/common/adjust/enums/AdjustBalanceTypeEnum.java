/*
 * Balance-type codes, each with an integer index and a display text; getEnumByIndex maps a stored
 * value back to its constant.
 */
package kd.epm.emr.common.adjust.enums;

public enum AdjustBalanceTypeEnum {
    UNBALANCE(0, "不平衡"),
    BALANCE(1, "借贷平衡"),
    ENTITYBALANCE(2, "按组织借贷平衡");

    private final int index;
    private final String text;

    AdjustBalanceTypeEnum(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    public static AdjustBalanceTypeEnum getEnumByIndex(Object v) {
        for (AdjustBalanceTypeEnum e : values()) {
            // The match goes through String.valueOf, so 2, 2L and "2" all give ENTITYBALANCE; null
            // or an unknown value gives null.
            if (java.util.Objects.equals(String.valueOf(e.index), String.valueOf(v))) {
                return e;
            }
        }
        return null;
    }
}
