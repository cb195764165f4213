/*
 * Lists how a share factor value is taken for a member: directly, or through a mapping relation.
 * Each option has a text code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** How a share factor value is taken for a member. */
public enum ShareFactorValueMethodEnum {
    DIRECT("1", new MultiLangEnumBridge("直接取值", "ShareFactorValueMethodEnum_1", "epm-emr-business")),
    MAPPING_RELATION("2", new MultiLangEnumBridge("映射关系", "ShareFactorValueMethodEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorValueMethodEnum(String code, MultiLangEnumBridge name) {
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
