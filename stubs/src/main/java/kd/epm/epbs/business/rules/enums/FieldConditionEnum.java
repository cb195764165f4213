// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.enums): compare operators of a field condition.
package kd.epm.epbs.business.rules.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FieldConditionEnum {
    EQUAL("=", false, "等于"), NOT_EQUAL("!=", true, "不等于"), IN("in", false, "包含"), NOT_IN("not in", true, "不包含"),
    LIKE("like", false, "模糊匹配"), MORETHAN(">", false, "大于"), LESSTHAN("<", false, "小于"), IS_NULL("is null", false, "为空"),
    IS_NOT_NULL("is not null", true, "不为空");

    private final String code;
    private final boolean exclude;
    private final String name;

    FieldConditionEnum(String code, boolean exclude, String name) {
        this.code = code;
        this.exclude = exclude;
        this.name = name;
    }

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return new MultiLangEnumBridge(name, "FieldConditionEnum_" + name(), "epm-epbs-business");
    }

    public String getCode() {
        return code;
    }

    public boolean isExclude() {
        return exclude;
    }

    public static FieldConditionEnum getEnumFromCode(String code) {
        for (FieldConditionEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return EQUAL;
    }
}
