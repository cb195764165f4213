/*
 * Maps each exchange rate dimension to a fixed code, which layouts and filter keys use, and to a
 * multilingual display name. getNameByCode scans the values in declaration order and returns the
 * localized name of the first code that matches.
 */
package kd.epm.emr.business.exchangerate;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** The dimension fields of an exchange rate: year, period, source and target currency. */
public enum ExchangeRateParamEnum {
    YEAR("year", new MultiLangEnumBridge("财年", "ExchangeRateParamEnum_0", "epm-emr-business")),
    PERIOD("period", new MultiLangEnumBridge("期间", "ExchangeRateParamEnum_1", "epm-emr-business")),
    SOURCE("source", new MultiLangEnumBridge("源币", "ExchangeRateParamEnum_2", "epm-emr-business")),
    TARGET("target", new MultiLangEnumBridge("目标币", "ExchangeRateParamEnum_3", "epm-emr-business"));

    private final String code;
    /**
     * A bridge that loads the localized text on each call, so the name follows the current
     * language instead of being fixed when the enum loads.
     */
    private final MultiLangEnumBridge name;

    ExchangeRateParamEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The shown name of a field code; the code itself when it is not one of these. */
    public static String getNameByCode(String code) {
        for (ExchangeRateParamEnum e : values()) {
            // Every constant's code is non-null, so a null argument matches nothing and comes back
            // as null.
            if (e.code.equals(code)) {
                return e.name.loadKDString();
            }
        }
        return code;
    }
}
