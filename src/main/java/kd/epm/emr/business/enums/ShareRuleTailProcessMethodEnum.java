/*
 * Lists what a share rule does with the rounding remainder. It can leave the remainder, add it to
 * the largest value, or add it to the last row. Each choice has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** What a share rule does with the rounding tail. */
public enum ShareRuleTailProcessMethodEnum {
    NOT_HANDLE("1", new MultiLangEnumBridge("不处理", "ShareRuleTailProcessMethodEnum_1", "epm-emr-business")),
    MAX_VALUE("2", new MultiLangEnumBridge("计入最大值", "ShareRuleTailProcessMethodEnum_2", "epm-emr-business")),
    LAST("3", new MultiLangEnumBridge("计入最后一行", "ShareRuleTailProcessMethodEnum_3", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareRuleTailProcessMethodEnum(String code, MultiLangEnumBridge name) {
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
