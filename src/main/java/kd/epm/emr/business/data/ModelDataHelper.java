/*
 * Reads a business model's fields and data rows for a list page, through the model cache and the
 * query service. Columns are keyed with COLUMN_PREFIX plus the field number, and
 * getNumberFromCrtlKey strips the prefix again. Rows are fetched whole and paged in memory.
 */
package kd.epm.emr.business.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.Pair;

/**
 * The data rows of a business model, for the data selection list: one list column per field
 * (key "f_" + field number) and the rows a page at a time.
 */
public class ModelDataHelper {

    public static final String COLUMN_PREFIX = "f_";

    private ModelDataHelper() {
    }

    public static List<IListColumn> getModelColums(Long modelId, Long bizModelId) {
        List<IListColumn> columns = new ArrayList<>();
        // Uses the same field collection as queryModelDataForPlugin, so each column has a matching
        // value key.
        for (IBizModelDim field : bizModel(modelId, bizModelId).getBizModelDimCollection(true)) {
            columns.add(BillListUtil.createDynamicTextListColumn(COLUMN_PREFIX + field.getNumber(), field.getNameString()));
        }
        return columns;
    }

    /** The field number a list column shows. */
    public static String getNumberFromCrtlKey(String ctrlKey) {
        // Example: "f_fmoney" gives "fmoney". A key without the prefix, or null, is returned
        // unchanged.
        return ctrlKey != null && ctrlKey.startsWith(COLUMN_PREFIX) ? ctrlKey.substring(COLUMN_PREFIX.length()) : ctrlKey;
    }

    /** Page (from 1) of the rows the filters pick, as field number to value, with the count of all such rows. */
    public static Pair<List<Map<String, Object>>, Integer> queryModelDataForPlugin(Long modelId, Long bizModelId, List<QFilter> qFilters,
                                                                                  int page, int limit) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        List<String> numbers = new ArrayList<>();
        for (IBizModelDim field : bizModel.getBizModelDimCollection(true)) {
            numbers.add(field.getNumber());
        }
        // When the business model has no dynamic form id, its own number serves as the entity.
        String entity = bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId();
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + String.join(",", numbers),
                qFilters == null ? null : qFilters.toArray(new QFilter[0]), "id");
        List<Map<String, Object>> data = new ArrayList<>();
        // Example: page 3 with limit 20 gives rows 40 to 59, and page 0 or below starts at row 0.
        // A limit of 0 or less gives an empty page, while the count still covers all rows.
        int from = Math.max(0, (page - 1) * limit);
        for (int i = from; i < rows.size() && i < from + limit; i++) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String number : numbers) {
                // The id is selected and used for ordering but is not copied into the row values.
                values.put(number, rows.get(i).get(number));
            }
            data.add(values);
        }
        return Pair.onePair(data, rows.size());
    }

    /** Rows holding only their absolute position (id start, start + 1, ...); the list draws their values itself. */
    public static DynamicObjectCollection getNullResultView(int start, int size) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < size; i++) {
            DynamicObject row = new DynamicObject();
            // Example: start 40 with size 20 gives rows with ids 40 to 59.
            row.set("id", start + i);
            rows.add(row);
        }
        return rows;
    }

    private static BizModelBean bizModel(Long modelId, Long bizModelId) {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }
}
