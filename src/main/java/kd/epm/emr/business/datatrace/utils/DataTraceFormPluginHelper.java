/*
 * Static helpers for the trace pages. Some read the business model from the model cache: its
 * fields, the period field, and an entity's default currency. Others read the trace sheet, where
 * row 0 holds header cells that carry user objects such as number, isMetric, iscommon and islack.
 * buildCurrRowCollectMap uses getAllDimFieldMap to tell dimension fields from plain ones.
 */
package kd.epm.emr.business.datatrace.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/** Shared work of the data-trace pages: the fields of a business model, the rows of the trace sheet. */
public class DataTraceFormPluginHelper {

    /** A cell update the spread client understands: row, column and value. */
    public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        // The keys r, c and v are what a consumer of cellValues reads. This map is not tied to any
        // sheet.
        Map<String, Object> m = new HashMap<>(4);
        m.put("r", row);
        m.put("c", col);
        m.put("v", value);
        return m;
    }

    /**
     * The number of each field of the business model with its details: name, number, id, dimId, datatype, isMetric,
     * relationType; in a multidimensional model a dimension field also under its dimension's number.
     */
    public static Map<String, Map<String, String>> getAllDimFieldMap(long modelId, Long bizModelId) {
        // An unknown business model gives an empty map, not null.
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            return all;
        }
        for (BizModelFieldBean f : bizModel.getBizModelFieldMap().values()) {
            Map<String, String> m = new HashMap<>(8);
            m.put("name", f.getName());
            m.put("number", f.getNumber());
            m.put("id", String.valueOf(f.getId()));
            // A null or zero dimension id becomes "", so "dimId" is always present. A field is a
            // dimension field only when this is not empty.
            m.put("dimId", f.getDimensionId() == null || f.getDimensionId() == 0L ? "" : String.valueOf(f.getDimensionId()));
            m.put("datatype", f.getDataType() == null ? "" : f.getDataType().name());
            m.put("isMetric", String.valueOf(f.isMetric()));
            m.put("relationType", f.getRelationType() == null ? "" : f.getRelationType().getType());
            all.put(f.getNumber(), m);
            // a multidimensional model's cells and data name a dimension field by its dimension
            if (bizModel.isMultiModel() && f.getDimensionBean() != null && !all.containsKey(f.getDimensionBean().getNumber())) {
                Map<String, String> d = new HashMap<>(m);
                d.put("number", f.getDimensionBean().getNumber());
                all.put(f.getDimensionBean().getNumber(), d);
            }
        }
        return all;
    }

    /** The number of the business model's field on the period dimension, or null. */
    public static String getPeriodNum(long modelId, Long bizModelId) {
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            // The first field on the period dimension, in map order, is the one returned.
            for (BizModelFieldBean f : bizModel.getBizModelFieldMap().values()) {
                if (f.getDimType() == DimTypeEnum.Period) {
                    return f.getNumber();
                }
            }
        }
        return null;
    }

    /** The number of the default currency of an entity member, or null. */
    public static String getDefCurrencyNum(MemberBean entity) {
        MemberBean cur = entity == null ? null : entity.getDefCurrencyBean();
        return cur == null ? null : cur.getNumber();
    }

    /** The number of the metric field among the header cells, or null. */
    public static String getMetricNumber(ISheet sheet) {
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            // The header marks are compared with the string "true", so a mark stored in any other
            // form does not count.
            if ("true".equals(head.getUserObject("isMetric"))) {
                return (String) head.getUserObject("number");
            }
        }
        return null;
    }

    /** The members of the common fields (header cells marked iscommon) on a row. */
    public static Map<String, Object> buildCurrRowCommonMemberMap(ISheet sheet, int row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            if ("true".equals(head.getUserObject("iscommon")) && head.getUserObject("number") != null) {
                // Cells with the same field number overwrite one another, so the rightmost column
                // wins. A blank cell is put as its value and is not skipped.
                m.put((String) head.getUserObject("number"), sheet.getCell(row, col).getValue());
            }
        }
        return m;
    }

    /** The summed fields (header cells marked islack) on a row: whether the field is a dimension, and its value. */
    public static Map<String, Pair<Boolean, Object>> buildCurrRowCollectMap(long modelId, Long bizModelId, ISheet sheet, int row) {
        Map<String, Pair<Boolean, Object>> m = new LinkedHashMap<>();
        // The field map is built once per call and shared by every column of the row.
        Map<String, Map<String, String>> fields = getAllDimFieldMap(modelId, bizModelId);
        for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
            Cell head = sheet.getCell(0, col);
            Object number = head.getUserObject("number");
            if ("true".equals(head.getUserObject("islack")) && number != null) {
                Map<String, String> f = fields.get(number.toString());
                // A header number that is not a field of the business model counts as not a
                // dimension. So does a field whose dimId is empty.
                boolean isDim = f != null && !f.get("dimId").isEmpty();
                m.put(number.toString(), Pair.onePair(isDim, sheet.getCell(row, col).getValue()));
            }
        }
        return m;
    }
}
