/*
 * Creates bill numbers and reads and writes two kinds of bill data: owner members and adjustment
 * rows. Owner members are stored in the owner entity as one row per dimension and are rebuilt as
 * dimension-to-member maps, either raw or as display text. Adjustment rows live in a separate
 * entity per business model, whose name comes from DataAdjustCustomFormHelper.getEntryFormNum.
 * Rows are read back as field-to-value maps, and new rows are built from (mark, values) pairs.
 * getAdjustDataObjects only builds objects, so the caller must save them.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/**
 * Data adjust bills (emr_datadbill), their owner members (emr_dataadjbillowner: bill, dimension, member) and their
 * adjustment rows (the business model's bill row entity, each row with dataadjustbill, mark, pkid of the business
 * model row it adjusts and the field values).
 */
public class DataAdjustBillHelper {
    public static final String BILL = "emr_datadbill";
    public static final String OWNER = "emr_dataadjbillowner";

    private DataAdjustBillHelper() {
    }

    /** A new bill number: "DA" + date and time + a sequence of the day's bills. */
    public static String getCodeRuleNumber() {
        // The prefix is "DA" followed by today's eight-digit date; no time of day is part of it.
        String prefix = "DA" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = 0;
        // Loads every bill number starting with the prefix, so all bills of the day are scanned.
        for (DynamicObject row : QueryServiceHelper.query(BILL, "billno", new QFilter[]{new QFilter("billno", "like", prefix + "%")})) {
            String no = row.getString("billno");
            try {
                // The text after the prefix is read as the sequence; for example, a tail "0007"
                // gives 7, and tails that are not integers are skipped by the catch.
                n = Math.max(n, Integer.parseInt(no.substring(prefix.length())));
            } catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException e) {
                // not a sequence number of this rule
            }
        }
        // The highest sequence plus one, zero-padded to four digits: a highest of 7 gives "0008",
        // no bill that day gives "0001", and past 9999 the number simply grows to five digits.
        return prefix + String.format("%04d", n + 1);
    }

    /** Owner members of each bill: dimension id to member id. */
    public static Map<Long, Map<Long, Long>> getBillOwnerMemberSelected(Long modelId, Long bizModelId, Collection<Long> billIds) {
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        // Rows are ordered by id, so each bill's LinkedHashMap keeps dimensions in the order they
        // were saved, and a later row for the same dimension overwrites an earlier one. Bills
        // without owner rows get no entry at all.
        for (DynamicObject row : QueryServiceHelper.query(OWNER, "bill,dimension,member", new QFilter[]{
                new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).and("bill", "in", billIds)}, "id")) {
            result.computeIfAbsent(row.getLong("bill"), k -> new LinkedHashMap<>()).put(row.getLong("dimension"), row.getLong("member"));
        }
        return result;
    }

    public static Map<Long, Long> getBillOwnerMemberSelected(Long modelId, Long bizModelId, Long billId) {
        Map<Long, Long> m = getBillOwnerMemberSelected(modelId, bizModelId, Collections.singleton(billId)).get(billId);
        // Returns an empty map rather than null when the bill has no owner rows.
        return m == null ? new LinkedHashMap<>() : m;
    }

    public static void saveBillOwnerMemberSelected(Long modelId, Long bizModelId, Long billId, Map<Long, Long> selected) {
        // All owner rows of the bill are deleted first, filtered by bill alone, so the given map
        // fully replaces the old selection; a null or empty map just clears it.
        DeleteServiceHelper.delete(OWNER, new QFilter[]{new QFilter("bill", "=", billId)});
        List<DynamicObject> rows = new ArrayList<>();
        if (selected != null) {
            for (Map.Entry<Long, Long> e : selected.entrySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(OWNER);
                row.set("model", modelId);
                row.set("bizmodel", bizModelId);
                row.set("bill", billId);
                row.set("dimension", e.getKey());
                row.set("member", e.getValue());
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The owner members as "dimension: member" joined by "; ". */
    public static String getBillOwnerShowText(EmrModelCache modelCache, Map<Long, Long> selected) {
        List<String> parts = new ArrayList<>();
        if (selected != null) {
            for (Map.Entry<Long, Long> e : selected.entrySet()) {
                // Each member is looked up in its dimension's member cache; members not found are
                // skipped, so the text can have fewer parts than the map has entries.
                MemberBean m = EmrMemberCacheHelper.get(modelCache.getModelId(), e.getKey()).getMember(e.getValue());
                if (m != null) {
                    // For example, {dimension D -> member M} gives "<name of D>: <name of M>".
                    parts.add(modelCache.getDimensionById(e.getKey()).getName() + ": " + m.getNameString());
                }
            }
        }
        return String.join("; ", parts);
    }

    /** The bill's rows as field number to value, with mark and pkid (the id of the business model row a row adjusts). */
    public static List<Map<String, Object>> getBillAdjustDataList(Long modelId, Long bizModelId, Long billId, boolean forPage) {
        List<Map<String, Object>> list = new ArrayList<>();
        String entity = DataAdjustCustomFormHelper.getEntryFormNum(modelId, bizModelId);
        // Rows are loaded in id order, so the list keeps the order of insertion.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "*", new QFilter[]{new QFilter("dataadjustbill", "=", billId)}, "id")) {
            Map<String, Object> data = new LinkedHashMap<>();
            // pkid is put first so that it leads each map's order. Every other property except id,
            // the bill link and pkid follows, mark included.
            data.put("pkid", row.get("pkid"));
            row.getDataEntityType().getProperties().forEach(p -> {
                String name = p.getName();
                if (!"id".equals(name) && !"dataadjustbill".equals(name) && !"pkid".equals(name)) {
                    data.put(name, row.get(name));
                }
            });
            list.add(data);
        }
        return list;
    }

    /** New bill rows of the collected (mark, values) pairs. */
    public static List<DynamicObject> getAdjustDataObjects(Long modelId, Long bizModelId, Long billId, List<Pair<String, Map<String, Object>>> dataList) {
        String entity = DataAdjustCustomFormHelper.getEntryFormNum(modelId, bizModelId);
        List<DynamicObject> rows = new ArrayList<>();
        for (Pair<String, Map<String, Object>> p : dataList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("dataadjustbill", billId);
            // The pair's first value is the mark; a "mark" key inside the value map is skipped
            // below, so it cannot override this.
            row.set("mark", p.p1);
            for (Map.Entry<String, Object> e : p.p2.entrySet()) {
                if (!"mark".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
