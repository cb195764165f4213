/*
 * Converts the effective-period rows of a link mapping into EffectivePeriod lines plus a readable
 * summary, then expands those lines into "yearId|periodId" keys. resolveEffectivePeriod reads each
 * row's apply type, year scope, year and period cells and writes one line per period.
 * getEffectiveKeys widens any 0 year or period into all leaf members of the business model's
 * matching dimension and builds the cross product for each line. It then removes every key that an
 * exception line produced.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * Effective periods of a link mapping: rows of (apply type, year scope, year, periods) become one
 * line per period; the effective keys ("yearId|periodId") are the applicable ones less the excepted.
 */
public class EffectiveYearPeriodUtils {

    /** The rows as lines, with their text ("适用:2024:1,2;例外:所有年:3"). */
    public static Pair<String, List<EffectivePeriod>> resolveEffectivePeriod(DynamicObjectCollection rows, boolean ignoreEmpty) {
        List<EffectivePeriod> list = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : rows) {
            ApplyTypeEnum applyType = applyType(row.getString("applytypecol"));
            YearScopeEnum yearScope = yearScope(row.getString("yearscopecol"));
            Object year = row.get("yearcol");
            Long yearId = id(year);
            // With ignoreEmpty, a row set to a chosen year but with no year selected is dropped
            // entirely, leaving neither a line nor text.
            if (ignoreEmpty && yearScope == YearScopeEnum.ONLYSELECT && yearId == 0L) {
                continue;
            }
            List<Object> periods = ids(row.get("periodcol"));
            List<String> periodText = new ArrayList<>();
            // A row with no periods still yields one line with period 0, which getEffectiveKeys
            // widens to every leaf period.
            if (periods.isEmpty()) {
                list.add(new EffectivePeriod(applyType, yearScope, yearId, 0L));
            }
            for (Object p : periods) {
                list.add(new EffectivePeriod(applyType, yearScope, yearId, id(p)));
                // The period text prefers the member's number; a bare value prints as its id.
                periodText.add(p instanceof DynamicObject ? ((DynamicObject) p).getString("number") : String.valueOf(id(p)));
            }
            // An all-years row shows the scope's text instead of a year. A row without periods
            // ends with nothing after its last colon.
            texts.add(applyType.getText() + ":" + (yearScope == YearScopeEnum.ALLYEAR ? yearScope.getText()
                    : year instanceof DynamicObject ? ((DynamicObject) year).getString("number") : String.valueOf(yearId))
                    + ":" + String.join(",", periodText));
        }
        return Pair.onePair(String.join(";", texts), list);
    }

    /** The (year, period) keys the lines make effective: applicable ones less excepted ones. */
    public static Set<String> getEffectiveKeys(long modelId, long bizModelId, List<EffectivePeriod> periods) {
        Set<String> applicable = new LinkedHashSet<>();
        Set<String> excepted = new LinkedHashSet<>();
        for (EffectivePeriod p : periods) {
            Set<String> keys = p.getApplyType() == ApplyTypeEnum.EXCEPTION ? excepted : applicable;
            // An all-years line ignores its stored year and uses 0, so it spans every leaf year.
            // Example: year 0 with period 7, over leaf years 11 and 12, gives "11|7" and "12|7".
            for (Long y : memberIds(modelId, bizModelId, DimTypeEnum.Year, p.getYearScope() == YearScopeEnum.ALLYEAR ? 0L : p.getEffectiveYearId())) {
                for (Long q : memberIds(modelId, bizModelId, DimTypeEnum.Period, p.getEffectivePeriodId())) {
                    keys.add(y + "|" + q);
                }
            }
        }
        // Exceptions are removed only after all lines are read, so a key excepted by any line is
        // gone whichever line came first. The LinkedHashSet keeps the order in which keys were
        // first added.
        applicable.removeAll(excepted);
        return applicable;
    }

    /** The member itself, or (for 0) every leaf member of the business model's dimension of the type. */
    private static List<Long> memberIds(long modelId, long bizModelId, DimTypeEnum type, Long id) {
        List<Long> ids = new ArrayList<>();
        // A non-zero id is used as given, without checking that it is a leaf or that it exists.
        if (id != null && id != 0L) {
            ids.add(id);
            return ids;
        }
        DimensionBean dim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, type);
        // When the business model has no main dimension of the type, or its root is not cached,
        // the list is empty and that line contributes no keys at all.
        if (dim != null) {
            MemberBean root = EpbsMemberCacheHelper.get(modelId, dim.getId()).getMember(dim.getNumber());
            if (root != null) {
                root.getAllChildrenOnlyLeaf().forEach(m -> ids.add(m.getId()));
            }
        }
        return ids;
    }

    private static ApplyTypeEnum applyType(String type) {
        for (ApplyTypeEnum e : ApplyTypeEnum.values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        // Unknown or null text falls back to applicable.
        return ApplyTypeEnum.APPLICABLE;
    }

    private static YearScopeEnum yearScope(String type) {
        for (YearScopeEnum e : YearScopeEnum.values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        // Likewise, an unknown or null scope is treated as a chosen year.
        return YearScopeEnum.ONLYSELECT;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> ids(Object v) {
        List<Object> list = new ArrayList<>();
        // Accepts an array, a collection or a single value. Collection elements that carry an
        // "fbasedataid" property are replaced by that property's value.
        if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                list.add(o);
            }
        } else if (v instanceof Collection) {
            for (Object o : (Collection<Object>) v) {
                list.add(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid") ? ((DynamicObject) o).get("fbasedataid") : o);
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        // A row gives its "id", and null or blank text gives 0. Any other text must parse as a
        // long, or Long.valueOf throws NumberFormatException.
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.valueOf(String.valueOf(v).trim());
    }
}
