/*
 * Supports the exchange-rate grid of one scheme. A page filter can fix year, period, source or
 * target for every row, and getCurrencyId resolves each member from that filter or from the row's
 * entry_ column. checkBeforeSave checks rows in order and reports only the first problem.
 * arrangeRate compares the grid with the rates stored under the same filter and sorts them into
 * three caller-owned sets: new rates, rates to update, and ids to delete. The caller then saves,
 * updates or deletes the members of those sets.
 */
package kd.epm.emr.business.exchangerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.common.util.LongUtil;

/** Checks and bookkeeping of the exchange rate grid of one scheme. */
public class ExchangeRateHelper {

    /**
     * Member fields written onto every arranged rate, in this order.
     */
    private static final String[] DIMS = {"year", "period", "source", "target"};
    private static final String[] RATES = {"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"};

    private ExchangeRateHelper() {
    }

    /** A dimension member id of a row: the filter's value when it filters that field, else the row's column. */
    public static Object getCurrencyId(String key, Map<String, Long> filterMap, DynamicObject row) {
        // A filter entry of 0 counts as unset, as does a missing one, so the row's column is used
        // instead.
        Long filterId = filterMap == null ? null : filterMap.get(key);
        if (filterId != null && filterId != 0L) {
            return filterId;
        }
        // Row columns carry an entry_ prefix, so "source" is read from entry_source.
        return LongUtil.toLong(row.get("entry_" + key));
    }

    /** Another row than the selected one has the same members in every list field. */
    public static boolean checkRepetition(DynamicObjectCollection rows, Set<String> listFields, DynamicObject row, int selected) {
        // Compares the given row with every row except the one at the selected index, which is its
        // own position in the grid.
        for (int i = 0; i < rows.size(); i++) {
            if (i != selected && sameMembers(rows.get(i), row, listFields)) {
                return true;
            }
        }
        return false;
    }

    /** Empty when the rows can be saved; else why not (a missing member, same currencies, a repeated row). */
    public static String checkBeforeSave(DynamicObjectCollection rows, Map<String, Long> filterMap, Set<String> listFields) {
        // Row numbers in the messages start at 1, so index 0 is reported as row 1.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : listFields) {
                // A member id of 0 means the list field is empty.
                if (LongUtil.toLong(row.get("entry_" + field)) == 0L) {
                    return ResManager.loadKDString("第%1$s行“%2$s”不能为空。", "ExchangeRateHelper_0", "epm-emr-business",
                            i + 1, ExchangeRateParamEnum.getNameByCode(field));
                }
            }
            // Resolved through the filter as well, so a filter that fixes both currencies to the
            // same member fails every row.
            if (Objects.equals(getCurrencyId("source", filterMap, row), getCurrencyId("target", filterMap, row))) {
                return ResManager.loadKDString("第%s行源币和目标币不可相同。", "ExchangeRateHelper_1", "epm-emr-business", i + 1);
            }
            // Only list fields are compared; filter-fixed members are the same for every row, so
            // they cannot tell two rows apart.
            if (checkRepetition(rows, listFields, row, i)) {
                return ResManager.loadKDString("第%s行已存在相同的记录。", "ExchangeRateHelper_2", "epm-emr-business", i + 1);
            }
        }
        return "";
    }

    /**
     * Sorts the grid rows against the stored rates of the scheme under the filter: a row of a stored
     * rate (by its id, else by the same members) updates it, the others are new, and stored rates no
     * row holds any more are deleted.
     */
    public static void arrangeRate(DynamicObject user, DynamicObjectCollection nowRateColl, Set<DynamicObject> needSaveRates,
                                   Set<DynamicObject> needUpdateRates, Set<Long> needDelRateIds, Long rateSchemeId,
                                   Map<String, Long> filterMap, Set<String> listFields) {
        // Loads only rates that are both in the scheme and visible under the page filter, so rates
        // outside the filter are never deleted here.
        QFilter filter = new QFilter("scheme", "=", rateSchemeId);
        for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
            // Entries that are null or 0 add no condition.
            if (entry.getValue() != null && entry.getValue() != 0L) {
                filter.and(new QFilter(entry.getKey(), "=", entry.getValue()));
            }
        }
        Map<Long, DynamicObject> stored = new HashMap<>();
        Map<String, DynamicObject> storedByMembers = new HashMap<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load(ExchangeRateService.RATE, "id,scheme,year,period,source,target,"
                + String.join(",", RATES) + ",precision,modifier,modifytime", filter.toArray())) {
            stored.put(rate.getLong("id"), rate);
            storedByMembers.put(members(rate.get("year_id"), rate.get("period_id"), rate.get("source_id"), rate.get("target_id")), rate);
        }
        Set<Long> kept = new HashSet<>();
        Date now = new Date();
        for (DynamicObject row : nowRateColl) {
            // A row that is not yet stored has an id that matches no key, usually 0, so it falls
            // through to the member lookup.
            long id = LongUtil.toLong(row.get("id"));
            DynamicObject rate = stored.get(id);
            if (rate == null) {
                // a row read from the store before: the stored rate of the same members
                rate = storedByMembers.get(members(getCurrencyId("year", filterMap, row), getCurrencyId("period", filterMap, row),
                        getCurrencyId("source", filterMap, row), getCurrencyId("target", filterMap, row)));
                // A stored rate that an earlier row already claimed is not reused, so a second row
                // with the same members becomes a new rate.
                rate = rate != null && kept.contains(rate.getLong("id")) ? null : rate;
            }
            if (rate == null) {
                rate = BusinessDataServiceHelper.newDynamicObject(ExchangeRateService.RATE);
                rate.set("scheme", rateSchemeId);
                needSaveRates.add(rate);
            } else {
                kept.add(rate.getLong("id"));
                needUpdateRates.add(rate);
            }
            for (String dim : DIMS) {
                // Filter-fixed members override the row's own columns.
                rate.set(dim, getCurrencyId(dim, filterMap, row));
            }
            for (String field : RATES) {
                // Empty rate cells are stored as zero; precision is copied as it is, null
                // included.
                rate.set(field, row.get(field) == null ? BigDecimal.ZERO : row.get(field));
            }
            rate.set("precision", row.get("precision"));
            rate.set("modifier", user);
            rate.set("modifytime", now);
        }
        // Example: stored rates A and B with only A kept by a row gives B's id for deletion.
        List<Long> removed = new ArrayList<>(stored.keySet());
        removed.removeAll(kept);
        needDelRateIds.addAll(removed);
    }

    /** Filter fields: no quick add, updates sent at once, text to the left. */
    public static void setCustomStyle(BaseEditElement element) {
        // Applied to each field of the element as the page is built.
        element.setCustomStyle(f -> {
            FieldAp fieldAp = (FieldAp) f;
            fieldAp.setQuickAddNew(false);
            fieldAp.setFireUpdEvt(true);
            fieldAp.setFieldTextAlign("left");
        });
    }

    /**
     * Joins the ids, each passed through LongUtil.toLong, with '|', so stored rates and resolved
     * rows produce keys in the same form.
     */
    private static String members(Object... ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            sb.append(LongUtil.toLong(id)).append('|');
        }
        return sb.toString();
    }

    private static boolean sameMembers(DynamicObject a, DynamicObject b, Set<String> listFields) {
        for (String field : listFields) {
            // Long values are compared by number, not by reference, through the unboxed longValue.
            if (LongUtil.toLong(a.get("entry_" + field)) != LongUtil.toLong(b.get("entry_" + field)).longValue()) {
                return false;
            }
        }
        // With no list fields no two rows count as the same, so checkRepetition then always
        // returns false.
        return !listFields.isEmpty();
    }
}
