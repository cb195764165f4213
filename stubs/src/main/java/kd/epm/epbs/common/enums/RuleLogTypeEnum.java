// Stand-in for the maker's base-service module (kd.epm.epbs.common): kinds of rule log.
package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum RuleLogTypeEnum {
    RULE_DEBUG("1", true), TASK("2", true), MERGE("3", true), TEMPLATE("4", true);

    private final String value;
    private final boolean show;

    RuleLogTypeEnum(String value, boolean show) {
        this.value = value;
        this.show = show;
    }

    public String getValue() {
        return value;
    }

    /** The values of the kinds the log lists show. */
    public static List<String> getShowValueList() {
        List<String> list = new ArrayList<>();
        for (RuleLogTypeEnum e : values()) {
            if (e.show) {
                list.add(e.value);
            }
        }
        return list;
    }
}
