/*
 * Lists the kinds of share factor (static, dynamic and amortize), each stored as a text code and
 * shown with a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Kinds of share factor. */
public enum ShareFactorTypeEnum {
    STATIC("1", new MultiLangEnumBridge("静态因子", "ShareFactorTypeEnum_1", "epm-emr-business")),
    DYNAMIC("2", new MultiLangEnumBridge("动态因子", "ShareFactorTypeEnum_2", "epm-emr-business")),
    AMORTIZE("3", new MultiLangEnumBridge("摊销因子", "ShareFactorTypeEnum_3", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorTypeEnum(String code, MultiLangEnumBridge name) {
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
     * Finds the kind whose code equals the text, so "3" gives AMORTIZE; an unknown code returns
     * null.
     */
    public static ShareFactorTypeEnum getEnumFromCode(String code) {
        for (ShareFactorTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
