// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): joins selected members for display, each with its range.
package kd.epm.epbs.formplugin.model.memberf7.util;

import java.util.StringJoiner;

import kd.epm.epbs.common.enums.RangeEnum;

public class MemStringBuilder {
    private final StringJoiner joiner = new StringJoiner(",");

    /** A member taken alone shows its name; any other range adds the range name. */
    public MemStringBuilder append(String name, int scope) {
        joiner.add(scope == RangeEnum.ONLY.getIndex() ? name : name + "(" + RangeEnum.getRangeByVal(scope).getName() + ")");
        return this;
    }

    @Override
    public String toString() {
        return joiner.toString();
    }
}
