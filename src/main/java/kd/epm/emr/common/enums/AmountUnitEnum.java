/*
 * Lists the amount units from yuan up to a hundred million yuan. Each unit has an int code, a
 * multilingual name and its size in yuan as a BigDecimal. The two lookups differ only in what an
 * unknown code gives.
 */
package kd.epm.emr.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum AmountUnitEnum {
    YUAN(1, new MultiLangEnumBridge("元", "AmountUnitEnum_0", "epm-emr-common"), java.math.BigDecimal.ONE),
    THOUSAND(2, new MultiLangEnumBridge("千元", "AmountUnitEnum_1", "epm-emr-common"), new java.math.BigDecimal(1000)),
    TEN_THOUSAND(3, new MultiLangEnumBridge("万元", "AmountUnitEnum_2", "epm-emr-common"), new java.math.BigDecimal(10000)),
    MILLION(4, new MultiLangEnumBridge("百万元", "AmountUnitEnum_3", "epm-emr-common"), new java.math.BigDecimal(1000000)),
    A_HUNDRED_MILLION(5, new MultiLangEnumBridge("亿元", "AmountUnitEnum_4", "epm-emr-common"), new java.math.BigDecimal(100000000));

    private final int code;
    private final MultiLangEnumBridge bridge;
    /**
     * The unit's size in yuan, for example 1000 for THOUSAND and 100000000 for A_HUNDRED_MILLION.
     */
    private final java.math.BigDecimal divisor;

    AmountUnitEnum(int code, MultiLangEnumBridge bridge, java.math.BigDecimal divisor) {
        this.code = code;
        this.bridge = bridge;
        this.divisor = divisor;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return bridge;
    }

    public java.math.BigDecimal getDivisor() {
        return divisor;
    }

    /**
     * An unknown code such as 9 gives YUAN, so this lookup never returns null; comparing the text
     * forms matches the same codes as int equality would.
     */
    public static AmountUnitEnum getAmountUnitEnum(int v) {
        for (AmountUnitEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.code), String.valueOf(v))) {
                return e;
            }
        }
        return YUAN;
    }

    /**
     * Returns def for an unknown code, which is null when the caller passes null.
     */
    public static AmountUnitEnum getAmountUnitEnum(int code, AmountUnitEnum def) {
        for (AmountUnitEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return def;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
