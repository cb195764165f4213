/*
 * Returns relation model data without grouping. getColumns lists every field of the business
 * model, and query selects exactly those fields and copies each loaded row into a result row.
 * Paging goes through DataQueryHelper.toResult, and empty rows are not excluded here.
 */
package kd.epm.emr.business.analysis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Query of a relation business model: its data rows as they are, one column per field. */
public class DataQueryRelationHelper {

    /** Metric fields are decimal columns, every other field a text column. */
    public static List<DataQueryColumnInfo> getColumns(Long modelId, Long bizModelId) {
        List<DataQueryColumnInfo> columns = new ArrayList<>(8);
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            // An unknown business model gives an empty, mutable column list.
            return columns;
        }
        // Unlike the cube query, metric fields are kept here, in the model's field order.
        for (BizModelFieldBean field : bizModel.getBizModelDimCollection().stream().map(d -> (BizModelFieldBean) d).collect(java.util.stream.Collectors.toList())) {
            columns.add(new DataQueryColumnInfo(field.getNumber(), field.getNameString(), field.isMetric() ? "decimal" : "string"));
        }
        return columns;
    }

    public static AnalysisDataResult query(RelationDataQueryParams params) {
        return query(params, null);
    }

    public static AnalysisDataResult query(RelationDataQueryParams params, AnalysisPageInfo pageInfo) {
        List<String> fields = new ArrayList<>(8);
        // Fields come from getColumns, so the selected fields and the column list always agree.
        getColumns(params.getQuery().getModelId(), params.getQuery().getBizModelId()).forEach(c -> fields.add(c.getNumber()));
        List<AnalysisDataResultRow> rows = new ArrayList<>();
        for (DynamicObject data : DataQueryHelper.loadRows(params.getQuery(), fields)) {
            AnalysisDataResultRow row = new AnalysisDataResultRow();
            for (String field : fields) {
                // Values are taken as loaded, with no conversion or summing.
                row.setValue(field, data.get(field));
            }
            rows.add(row);
        }
        return DataQueryHelper.toResult(fields, rows, pageInfo);
    }
}
