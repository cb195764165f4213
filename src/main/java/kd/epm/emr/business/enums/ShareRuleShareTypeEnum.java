/*
 * Lists how a share rule divides its amount: by share factor or evenly. Each option has a text
 * code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** How a share rule divides its amount. */
public enum ShareRuleShareTypeEnum {
    SHARE_FACTOR("1", new MultiLangEnumBridge("按分摊因子", "ShareRuleShareTypeEnum_1", "epm-emr-business")),
    AVERAGE("2", new MultiLangEnumBridge("平均分摊", "ShareRuleShareTypeEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareRuleShareTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
