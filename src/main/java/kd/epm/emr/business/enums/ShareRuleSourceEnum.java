/*
 * Lists where a share rule target takes its value: a fixed value, a source-model field, a factor
 * field, or a condition. Each source has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Where a share rule target takes its value from. */
public enum ShareRuleSourceEnum {
    TARGET("1", new MultiLangEnumBridge("固定值", "ShareRuleSourceEnum_1", "epm-emr-business")),
    ORIGIN("2", new MultiLangEnumBridge("来源模型的维度/字段", "ShareRuleSourceEnum_2", "epm-emr-business")),
    FACTOR("3", new MultiLangEnumBridge("分摊因子的维度/字段", "ShareRuleSourceEnum_3", "epm-emr-business")),
    CONDITION("4", new MultiLangEnumBridge("按条件取值", "ShareRuleSourceEnum_4", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareRuleSourceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge itself, not a loaded string, so the caller chooses when to load the text
     * and in which language.
     */
    public MultiLangEnumBridge getValue() {
        return name;
    }

    public String getName() {
        return name.loadKDString();
    }
}
