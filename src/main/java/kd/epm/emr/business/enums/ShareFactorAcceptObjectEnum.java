/*
 * Lists who receives a share factor's value, each with a text code and a localized name. The
 * options are the member itself, the parameter member only, the parameter's direct children, or
 * all of its non-detail descendants.
 */
package kd.epm.emr.business.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/** Who receives a share factor's value: the dimension member itself or a parameter over its subtree. */
public enum ShareFactorAcceptObjectEnum {
    DIM_MEMBER("1", new MultiLangEnumBridge("维度成员", "ShareFactorAcceptObjectEnum_1", "epm-emr-business")),
    PARAM_ONLY("2", new MultiLangEnumBridge("仅参数成员", "ShareFactorAcceptObjectEnum_2", "epm-emr-business")),
    PARAM_DIRECTSUB_EXCLUDE("3", new MultiLangEnumBridge("参数的直接下级（不含自身）", "ShareFactorAcceptObjectEnum_3", "epm-emr-business")),
    PARAM_ALL_NOTDETAIL("4", new MultiLangEnumBridge("参数的所有非明细下级", "ShareFactorAcceptObjectEnum_4", "epm-emr-business"));

    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorAcceptObjectEnum(String code, MultiLangEnumBridge name) {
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
     * Loads the name in the current language and wraps it as a LocaleString.
     */
    public LocaleString getLocaleName() {
        return new LocaleString(name.loadKDString());
    }

    /**
     * Compares the code exactly and returns null for an unknown code, so callers must handle a
     * missing option. Passing a null code throws, because the comparison calls equals on the
     * constant's code.
     */
    public static ShareFactorAcceptObjectEnum getByCode(String code) {
        for (ShareFactorAcceptObjectEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
