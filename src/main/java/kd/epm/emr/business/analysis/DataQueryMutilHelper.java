/*
 * Builds the column list and the rows of a cube query. Data rows from DataQueryHelper.loadRows are
 * grouped by their dimension values, and each measure is summed per group. The fields passed to
 * loading and to the result are the dimensions followed by the measures, the same order getColumns
 * uses.
 */
package kd.epm.emr.business.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;

/**
 * Query of a multi-dimension (cube) business model: one row per combination of dimension members,
 * the amounts of its data rows summed.
 */
public class DataQueryMutilHelper {

    /** One text column per dimension field, then one decimal column per measure. */
    public static List<DataQueryColumnInfo> getColumns(Long modelId, Long bizModelId, String measures) {
        List<DataQueryColumnInfo> columns = new ArrayList<>(8);
        for (BizModelFieldBean field : DataQueryHelper.getDimFields(modelId, bizModelId)) {
            columns.add(new DataQueryColumnInfo(field.getNumber(), field.getNameString(), "string"));
        }
        // A null measure list yields dimension columns only.
        if (measures != null) {
            for (String measure : measures.split(",")) {
                // Only the money field gets a display name from the fact table definition; any
                // other measure is titled by its own number.
                String name = FacTabFieldDefEnum.FIELD_MONEY.getField().equals(measure) ? FacTabFieldDefEnum.FIELD_MONEY.getName() : measure;
                columns.add(new DataQueryColumnInfo(measure, name, "decimal"));
            }
        }
        return columns;
    }

    public static AnalysisDataResult query(OlapDataQueryParams params) {
        return query(params, null);
    }

    /** With "exclude null data" the combinations whose amounts are all zero are left out. */
    public static AnalysisDataResult query(OlapDataQueryParams params, AnalysisPageInfo pageInfo) {
        List<String> dims = new ArrayList<>(params.getDimensionKey());
        String[] measures = params.getMeasures().split(",");
        List<String> fields = new ArrayList<>(dims);
        for (String m : measures) {
            fields.add(m);
        }
        // Keys are lists of dimension values, which compare by content. Insertion order keeps the
        // groups in first-seen order, which follows loadRows' order by id.
        Map<List<Object>, AnalysisDataResultRow> groups = new LinkedHashMap<>();
        for (DynamicObject data : DataQueryHelper.loadRows(params.getQuery(), fields)) {
            List<Object> key = new ArrayList<>(dims.size());
            for (String dim : dims) {
                key.add(data.get(dim));
            }
            AnalysisDataResultRow row = groups.get(key);
            if (row == null) {
                row = new AnalysisDataResultRow();
                for (int i = 0; i < dims.size(); i++) {
                    row.setValue(dims.get(i), key.get(i));
                }
                for (String m : measures) {
                    // Every measure starts at zero, so the cast and the add below always work on a
                    // BigDecimal.
                    row.setValue(m, BigDecimal.ZERO);
                }
                groups.put(key, row);
            }
            for (String m : measures) {
                Object v = data.get(m);
                if (v != null) {
                    // Values go through their text form into BigDecimal, so any numeric type can
                    // be added. Example: amounts 100 and 50.5 in one combination sum to 150.5.
                    // Null amounts are skipped.
                    row.setValue(m, ((BigDecimal) row.getValue(m)).add(new BigDecimal(v.toString())));
                }
            }
        }
        List<AnalysisDataResultRow> rows = new ArrayList<>(groups.values());
        if (params.getQuery().isExcludeNullData()) {
            // A row is dropped only when every measure is zero; since sums start at zero, a
            // combination whose amounts were all null is dropped too.
            rows.removeIf(r -> {
                for (String m : measures) {
                    if (!DataQueryHelper.isZero(r.getValue(m))) {
                        return false;
                    }
                }
                return true;
            });
        }
        return DataQueryHelper.toResult(fields, rows, pageInfo);
    }
}
