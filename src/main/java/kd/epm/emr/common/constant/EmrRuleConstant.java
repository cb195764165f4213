/*
 * Fixes the ids of the preset rule category tree and the lookup tables the rule pages read. The
 * ids fall into three groups: the system root with its two branches, the categories under the
 * system node, and the roots of rule kinds kept apart. ALL_PRESET_RULE_CATEGORY_ID gathers all
 * nine. The two rule type maps are plain mutable HashMaps that the static block fills once, when
 * the class loads.
 */
package kd.epm.emr.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/** Ids of the preset rule category nodes and the lookups the rule pages share. */
public class EmrRuleConstant {
    /** Root of the preset categories and its two branches. */
    public static final Long CATEGORY_SYSTEM_NODE = 1L;
    public static final Long CATEGORY_SYSTEM_CUSTOM_NODE = 2L;
    public static final Long CATEGORY_CUSTOM_NODE = 3L;
    /** Preset categories below the system node. */
    public static final Long CATEGORY_CALC_NODE = 11L;
    public static final Long CATEGORY_PCCALC_NODE = 12L;
    public static final Long CATEGORY_DERIVATION_NODE = 13L;
    /** Root categories of the rule kinds kept in their own lists. */
    public static final Long INDEPENDENT_CATEGORY_PCCALC_NODE = 21L;
    public static final Long INDEPENDENT_CATEGORY_SHARE_NODE = 22L;
    public static final Long INDEPENDENT_CATEGORY_CONFIGRULE_NODE = 23L;

    /**
     * Unmodifiable, so it serves only for membership tests such as contains(13L); a new preset id
     * has to be declared as a constant and also added here.
     */
    public static final Set<Long> ALL_PRESET_RULE_CATEGORY_ID = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            CATEGORY_SYSTEM_NODE, CATEGORY_SYSTEM_CUSTOM_NODE, CATEGORY_CUSTOM_NODE, CATEGORY_CALC_NODE,
            CATEGORY_PCCALC_NODE, CATEGORY_DERIVATION_NODE, INDEPENDENT_CATEGORY_PCCALC_NODE,
            INDEPENDENT_CATEGORY_SHARE_NODE, INDEPENDENT_CATEGORY_CONFIGRULE_NODE)));

    /** Numbers of the preset categories. */
    public static final List<String> RULE_PRESET_CATEGORY = Collections.unmodifiableList(Arrays.asList(
            "!system!", "!systemCustom!", "!custom!", "!systemCalc!", "!systemPcCalc!", "!systemDerivation!"));

    /** Dimension types a rule never takes as a parameter or filter: the path and source dimensions the system keeps
     *  (a rule task must take Entity, Year and Period: RuleTaskExecuteFlowPluginManager). */
    public static final Set<DimTypeEnum> DIM_TYPE_IGNORES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            DimTypeEnum.Route, DimTypeEnum.From)));

    /** Display name of each rule type kept in its own list, by rule type value. */
    public static final Map<String, String> RULE_TYPE_NAME_MAP = new HashMap<>();
    /** Rule types whose logs a rule type's log list shows, by rule type value. */
    public static final Map<String, List<String>> RULE_TYPE_FILTER_CONDITION_MAP = new HashMap<>();

    static {
        // SCRIPT and CONFIG_CAL get the same display name, so both rule types appear under one
        // name.
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.CONFIG_PCCALC.getValue(), "公式计算规则");
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.CONFIG_SHARE.getValue(), "分摊规则");
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.CONFIG_CONFIGRULE.getValue(), "配置规则");
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.CONFIG_DERIVATION.getValue(), "维度派生规则");
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.CONFIG_CAL.getValue(), "计算规则");
        RULE_TYPE_NAME_MAP.put(RuleTypeEnum.SCRIPT.getValue(), "计算规则");
        // The CONFIG_CAL entry also takes SCRIPT, so the log list of a calculation rule shows both
        // kinds of logs.
        RULE_TYPE_FILTER_CONDITION_MAP.put(RuleTypeEnum.CONFIG_CAL.getValue(),
                Arrays.asList(RuleTypeEnum.CONFIG_CAL.getValue(), RuleTypeEnum.SCRIPT.getValue()));
        // Every other listed type shows only its own logs; putIfAbsent leaves untouched any entry
        // already put, such as the CONFIG_CAL one.
        for (RuleTypeEnum e : new RuleTypeEnum[] {RuleTypeEnum.CONFIG_PCCALC, RuleTypeEnum.CONFIG_SHARE,
                RuleTypeEnum.CONFIG_CONFIGRULE, RuleTypeEnum.CONFIG_DERIVATION, RuleTypeEnum.SCRIPT}) {
            RULE_TYPE_FILTER_CONDITION_MAP.putIfAbsent(e.getValue(), Collections.singletonList(e.getValue()));
        }
    }
}
