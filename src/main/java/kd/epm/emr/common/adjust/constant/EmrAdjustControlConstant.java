/*
 * Two fixed lookup tables, keyed by adjustment page, hold field keys and toolbar item keys; the
 * static block fills them once, and the two query methods only test membership. Only
 * MannualAdjustReport has entries, so every key on AdjustList answers false.
 */
package kd.epm.emr.common.adjust.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;

/** The fields and buttons of each adjustment page that only users with data permission may use. */
public class EmrAdjustControlConstant {
    /**
     * Both EnumMaps are written only in the static initializer and are only read afterwards.
     */
    private static final Map<AdjustSrcPageControlEnum, Set<String>> TXT_CONTROLS = new EnumMap<>(AdjustSrcPageControlEnum.class);
    private static final Map<AdjustSrcPageControlEnum, Set<String>> BTN_CONTROLS = new EnumMap<>(AdjustSrcPageControlEnum.class);

    static {
        TXT_CONTROLS.put(AdjustSrcPageControlEnum.MannualAdjustReport, new HashSet<>(Arrays.asList(
                "adjustcatalog", "entrysource", "balancetype", "linkcreatetype", "name", "number")));
        BTN_CONTROLS.put(AdjustSrcPageControlEnum.MannualAdjustReport, new HashSet<>(Arrays.asList(
                "btn_tempsave", "btn_save", "btn_submit", "btn_audit", "btn_back")));
    }

    public static boolean isTxtDataPermControl(AdjustSrcPageControlEnum page, String fieldKey) {
        // A page with no entry answers false instead of failing, and so does a null page or a null
        // key.
        return TXT_CONTROLS.getOrDefault(page, Collections.emptySet()).contains(fieldKey);
    }

    public static boolean isBtnDataPermControl(AdjustSrcPageControlEnum page, String itemKey) {
        return BTN_CONTROLS.getOrDefault(page, Collections.emptySet()).contains(itemKey);
    }
}
