/*
 * Lists how an amortize factor spreads its amount over periods: evenly or by custom ratios. Each
 * option is stored as a text code and shown through a localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** How an amortize factor spreads its amount over the periods. */
public enum ShareFactorAmortizeMethodEnum {
    AVERAGE("1", new MultiLangEnumBridge("平均摊销", "ShareFactorAmortizeMethodEnum_1", "epm-emr-business")),
    CUSTOM("2", new MultiLangEnumBridge("自定义比例", "ShareFactorAmortizeMethodEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorAmortizeMethodEnum(String code, MultiLangEnumBridge name) {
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
