/*
 * Lists the choices for where an amortize factor begins: the current period or a period the user
 * specifies. Each choice is stored as a text code and shown through its localized name.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Where an amortize factor starts: the current period or a specified one. */
public enum ShareFactorAmortizeSpecMethodEnum {
    CURRENT("1", new MultiLangEnumBridge("当前期间", "ShareFactorAmortizeSpecMethodEnum_1", "epm-emr-business")),
    SPEC("2", new MultiLangEnumBridge("指定期间", "ShareFactorAmortizeSpecMethodEnum_2", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorAmortizeSpecMethodEnum(String code, MultiLangEnumBridge name) {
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
