/*
 * Lists the value types of a static share factor, a plain number or a percentage, each with a text
 * code and a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Value types of a static share factor. */
public enum ShareFactorValueTypeEnum {
    NUMBER("1", new MultiLangEnumBridge("数值", "ShareFactorValueTypeEnum_1", "epm-emr-business")),
    PERCENT("2", new MultiLangEnumBridge("百分比", "ShareFactorValueTypeEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorValueTypeEnum(String code, MultiLangEnumBridge name) {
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
