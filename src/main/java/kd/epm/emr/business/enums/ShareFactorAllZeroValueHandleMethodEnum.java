/*
 * Lists the choices for a share rule whose factor values are all zero: either skip the rule or
 * spread the amount evenly. Each choice has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** What a share rule does when every factor value is zero. */
public enum ShareFactorAllZeroValueHandleMethodEnum {
    NOTEXECUTE("1", new MultiLangEnumBridge("不执行", "ShareFactorAllZeroValueHandleMethodEnum_1", "epm-emr-business")),
    AVERAGE("2", new MultiLangEnumBridge("平均分摊", "ShareFactorAllZeroValueHandleMethodEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorAllZeroValueHandleMethodEnum(String code, MultiLangEnumBridge name) {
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
     * Looks up a choice by its stored code; an unknown code returns null, and a null code also
     * returns null because each constant's own code is the receiver of equals.
     */
    public static ShareFactorAllZeroValueHandleMethodEnum getEnumByCode(String code) {
        for (ShareFactorAllZeroValueHandleMethodEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
