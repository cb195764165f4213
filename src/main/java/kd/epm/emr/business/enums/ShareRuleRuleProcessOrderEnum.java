/*
 * Lists when an imported rule runs in relation to the share logic, before or after it. Each choice
 * has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** When an imported rule runs relative to the share logic. */
public enum ShareRuleRuleProcessOrderEnum {
    BEFORE_LOGIC("1", new MultiLangEnumBridge("分摊逻辑前执行", "ShareRuleRuleProcessOrderEnum_1", "epm-emr-business")),
    AFTER_LOGIC("2", new MultiLangEnumBridge("分摊逻辑后执行", "ShareRuleRuleProcessOrderEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareRuleRuleProcessOrderEnum(String code, MultiLangEnumBridge name) {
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
