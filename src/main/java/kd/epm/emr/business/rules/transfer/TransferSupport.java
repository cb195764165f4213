/*
 * Turns entity rows into a JSON transfer file and back. export loads rows by id and writes each
 * one through toJson, and items checks the file's type tag and returns its rows. fill copies one
 * row's JSON into a new or loaded DynamicObject. Entries become nested arrays on the way out and
 * are cleared and rebuilt on the way in. fill can give entry rows fresh ids through an old-to-new
 * map created by idMap, so callers can then rewrite references to those rows.
 */
package kd.epm.emr.business.rules.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The transfer file of rules, rule tasks and share rules: {"type": kind, "items": [row, ...]}, each row
 * its stored values, entries as lists of rows and referenced rows as their ids.
 */
public class TransferSupport {

    /** The file text of the stored rows of the entity with the ids; empty when none is found. */
    public static String export(String type, String entity, Collection<Long> ids) {
        // Null or empty ids give an empty string rather than a file. So does a set of ids none of
        // which exists.
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        // the rows in their stored order, with every field
        String fields = EntityMetadataCache.getDataEntityType(entity).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, new QFilter[]{new QFilter("id", "in", ids)});
        if (rows.length == 0) {
            return "";
        }
        JSONArray items = new JSONArray();
        for (DynamicObject row : rows) {
            items.add(toJson(row));
        }
        // The true flag keeps insertion order, so "type" precedes "items" in the text and each
        // row's fields keep their loaded order.
        JSONObject file = new JSONObject(true);
        file.put("type", type);
        file.put("items", items);
        return file.toJSONString();
    }

    /** The rows of a transfer file of the kind; a file of another kind is refused. */
    public static List<JSONObject> items(String fileData, String type) {
        JSONObject file;
        // Any runtime failure while parsing, such as malformed text, ends in the same format
        // message as a wrong type or a missing items array.
        try {
            file = JSON.parseObject(fileData);
        } catch (RuntimeException e) {
            file = null;
        }
        if (file == null || !type.equals(file.getString("type")) || file.getJSONArray("items") == null) {
            throw new KDBizException(ResManager.loadKDString("导入文件格式不正确。", "TransferSupport_0", "epm-emr-business"));
        }
        List<JSONObject> items = new ArrayList<>();
        for (Object o : file.getJSONArray("items")) {
            // An element that is not a JSON object throws ClassCastException here, not the format
            // message.
            items.add((JSONObject) o);
        }
        return items;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            // Entries recurse into lists of row objects. A referenced row shrinks to its primary
            // key, localized text to its current locale value, and a date to epoch milliseconds.
            if (v instanceof DynamicObjectCollection) {
                JSONArray list = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    list.add(toJson(r));
                }
                v = list;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            json.put(e.getKey(), v);
        }
        return json;
    }

    /** Copies the item's values into the row (entries rebuilt); ids of entry rows go through the map when it is given. */
    public static void fill(DynamicObject row, JSONObject item, Map<Long, Long> entryIds) {
        for (Map.Entry<String, Object> e : item.entrySet()) {
            // The stored id is never copied, so the filled row keeps whatever id it already has.
            if ("id".equals(e.getKey())) {
                continue;
            }
            Object v = e.getValue();
            // Any JSON array is taken as an entry. The named collection is emptied and one new row
            // is added per element, so an import replaces entry rows rather than merging them.
            if (v instanceof JSONArray) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(e.getKey());
                entry.clear();
                for (Object o : (JSONArray) v) {
                    JSONObject child = (JSONObject) o;
                    DynamicObject r = entry.addNew();
                    Long oldId = child.getLong("id");
                    // With a map, each old entry id gets a new one that is generated once and then
                    // reused, so an old id that appears twice gives both rows the same new id.
                    // Without a map, or with no id in the JSON, the row keeps the id addNew gave
                    // it. Nested entries share the same map.
                    if (entryIds != null && oldId != null) {
                        Long newId = entryIds.computeIfAbsent(oldId, k -> kd.bos.db.DB.genGlobalLongId());
                        r.set("id", newId);
                    }
                    fill(r, child, entryIds);
                }
            } else {
                // Plain values are set exactly as parsed, with no conversion back. This includes
                // exported reference ids and millisecond dates.
                row.set(e.getKey(), v);
            }
        }
    }

    /**
     * A LinkedHashMap, so the old-to-new pairs keep the order in which they were generated.
     */
    public static Map<Long, Long> idMap() {
        return new LinkedHashMap<>();
    }
}
