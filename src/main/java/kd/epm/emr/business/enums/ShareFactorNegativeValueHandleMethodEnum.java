/*
 * Lists how negative factor values are treated in a share rule: kept as they are, counted as zero,
 * or the rule is not run. Each choice has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** What a share rule does with negative factor values. */
public enum ShareFactorNegativeValueHandleMethodEnum {
    ORIGINAL("1", new MultiLangEnumBridge("按原值", "ShareFactorNegativeValueHandleMethodEnum_1", "epm-emr-business")),
    ZERO("2", new MultiLangEnumBridge("按零处理", "ShareFactorNegativeValueHandleMethodEnum_2", "epm-emr-business")),
    NOTEXECUTE("3", new MultiLangEnumBridge("不执行", "ShareFactorNegativeValueHandleMethodEnum_3", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorNegativeValueHandleMethodEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Looks up a choice by its stored code with an exact text match; an unknown code returns null.
     */
    public static ShareFactorNegativeValueHandleMethodEnum getEnumByCode(String code) {
        for (ShareFactorNegativeValueHandleMethodEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
