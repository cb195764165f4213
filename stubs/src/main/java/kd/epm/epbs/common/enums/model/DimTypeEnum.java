// Stand-in for the maker's base-service module (kd.epm.epbs.common): dimension types; the value is the type stored on a dimension.
package kd.epm.epbs.common.enums.model;

import java.util.EnumSet;
import java.util.Set;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum DimTypeEnum {
    Entity("组织", "E", true), Account("科目", "A", false), Period("期间", "P", false), Year("财年", "Y", false),
    Scenario("情景", "S", false), Currency("币种", "C", true), Process("过程", "BP", true), Route("路径", "R", false),
    From("来源", "F", false), Version("版本", "V", false), Custom("自定义", "CU", false);

    private final MultiLangEnumBridge name;
    private final String shortNumber;
    private final boolean consolidation;

    DimTypeEnum(String name, String shortNumber, boolean consolidation) {
        this.name = new MultiLangEnumBridge(name, "DimTypeEnum_" + name(), "epm-epbs-common");
        this.shortNumber = shortNumber;
        this.consolidation = consolidation;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** Whether the dimension takes part in consolidation (entity, process, currency). */
    public boolean isConsolidation() {
        return consolidation;
    }

    public String getValue() {
        return name();
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static DimTypeEnum getDimType(String value) {
        for (DimTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return Custom;
    }

    /** The types an adjustment sheet hides by default. */
    public static Set<DimTypeEnum> getAdjustDefaultHideDimType() {
        return EnumSet.of(Process, Route, From);
    }
}
