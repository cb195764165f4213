/*
 * Shared core of the data query. It validates and cleans up saved parameters, looks up the
 * business model and its dimension fields, chooses between a cube query and a row query, and loads
 * and pages the data rows. getParams is the entry point that validates the parameters and picks
 * the params type; DataQueryMutilHelper and DataQueryRelationHelper then call loadRows and
 * toResult here. The package-private helpers assume check has passed, so a missing business model
 * there fails on a null reference instead of showing a message.
 */
package kd.epm.emr.business.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfoEx;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The data query: checks the parameters, tells which kind of business model they query, and reads
 * the business model's data rows (its data entity) that hold the chosen members of each field.
 */
public class DataQueryHelper {

    /**
     * Throws KDBizException with a readable message at the first failed rule, in this order: null
     * query, invalid model id, unknown business model, then the first mandatory field with no
     * chosen member.
     */
    public static void check(EmrDataQueryParams query) {
        if (query == null) {
            throw new KDBizException(ResManager.loadKDString("请先查询。", "EmrModelDataQueryAnalysisPlugin_1", "epm-emr-business"));
        }
        if (!LongUtil.isvalidLong(query.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataQueryHelper_1", "epm-emr-business"));
        }
        // This is also null when the business model id is invalid, so that case gets the same
        // message.
        BizModelBean bizModel = getBizModel(query);
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "DataQueryHelper_2", "epm-emr-business"));
        }
        for (AnalysisFieldItem item : getAnalysisFieldItems(query.getModelId(), query.getBizModelId())) {
            // The field map is keyed by field id; a field absent from it counts as having no
            // members.
            AnalysisSelectedItem selected = query.getFieldMap() == null ? null : query.getFieldMap().get(item.getFieldId());
            if (item.isMust() && (selected == null || selected.getMembers() == null || selected.getMembers().isEmpty())) {
                throw new KDBizException(ResManager.loadKDString("%s不能为空。", "DataQueryHelper_3", "epm-emr-business", item.getFieldName()));
            }
        }
    }

    /** The dimension fields of the business model, in field order. */
    public static List<AnalysisFieldItem> getAnalysisFieldItems(Long modelId, Long bizModelId) {
        List<AnalysisFieldItem> items = new ArrayList<>(8);
        for (BizModelFieldBean field : getDimFields(modelId, bizModelId)) {
            // A null must-input flag counts as optional.
            items.add(new AnalysisFieldItem(field.getId(), field.getNumber(), field.getNameString(), Boolean.TRUE.equals(field.getMustInput())));
        }
        return items;
    }

    /** Parameters saved by an older version get an empty field map where they had none. */
    public static EmrDataQueryParams getNewVersionParams(EmrDataQueryParams query) {
        // The query is changed in place and the same object is returned.
        if (query.getFieldMap() == null) {
            query.setFieldMap(new LinkedHashMap<>());
        }
        return query;
    }

    /** Drops what no longer exists: an unknown business model, and fields gone from it. */
    public static EmrDataQueryParams getValidDataQueryParams(EmrDataQueryParams query) {
        if (query == null) {
            return new EmrDataQueryParams();
        }
        // Guarantees a non-null field map before it is cleared or filtered below.
        getNewVersionParams(query);
        BizModelBean bizModel = getBizModel(query);
        if (bizModel == null) {
            query.setBizModelId(null);
            query.getFieldMap().clear();
            return query;
        }
        // Removing through the key set view removes the map entries themselves. Example: with
        // fields 10 and 11 chosen and only 10 left in the model, just 10 is kept.
        query.getFieldMap().keySet().removeIf(fieldId -> !bizModel.getBizModelFieldMap().containsKey(fieldId));
        return query;
    }

    /** Relation and extended multi-dimension models are queried as rows; the others as a cube. */
    public static IParamInfo getParams(EmrDataQueryParams query) {
        check(query);
        BizModelBean bizModel = getBizModel(query);
        if (bizModel.isRelationModelOrExtMultiModel()) {
            return new RelationDataQueryParams(query);
        }
        // The cube query gets the numbers of the dimension fields as its keys and the money field
        // as its single measure.
        List<String> dims = getDimFields(query.getModelId(), query.getBizModelId()).stream().map(BizModelFieldBean::getNumber)
                .collect(Collectors.toList());
        return new OlapDataQueryParams(query, FacTabFieldDefEnum.FIELD_MONEY.getField(), dims);
    }

    public static List<DataQueryColumnInfoEx> getDataColumnExList(Long modelId, Long bizModelId, List<DataQueryColumnInfo> columns) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        List<DataQueryColumnInfoEx> result = new ArrayList<>(columns.size());
        for (DataQueryColumnInfo column : columns) {
            // Columns are matched to dimension fields by number, ignoring case, and the first
            // match wins. With no business model, or no match, the extended column gets a null
            // field.
            BizModelFieldBean field = bizModel == null ? null : bizModel.getBizModelDimCollection().stream().map(d -> (BizModelFieldBean) d)
                    .filter(f -> f.getNumber().equalsIgnoreCase(column.getNumber())).findFirst().orElse(null);
            result.add(new DataQueryColumnInfoEx(column, field));
        }
        return result;
    }

    static BizModelBean getBizModel(EmrDataQueryParams query) {
        if (!LongUtil.isvalidLong(query.getModelId()) || !LongUtil.isvalidLong(query.getBizModelId())) {
            return null;
        }
        return EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
    }

    static List<BizModelFieldBean> getDimFields(Long modelId, Long bizModelId) {
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(bizModelId)) {
            return new ArrayList<>(1);
        }
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            return new ArrayList<>(1);
        }
        // Keeps only fields that are bound to a valid dimension and are not metrics, in the
        // model's own order; the empty results above are fresh mutable lists.
        return bizModel.getBizModelDimCollection().stream().map(d -> (BizModelFieldBean) d)
                .filter(f -> LongUtil.isvalidLong(f.getDimensionId()) && !f.isMetric()).collect(Collectors.toList());
    }

    static String getDataEntity(BizModelBean bizModel) {
        return StringUtils.isEmpty(bizModel.getDynFormId()) ? bizModel.getNumber() : bizModel.getDynFormId();
    }

    /** The data rows holding, in each field, one of the chosen members (each member taken with its range). */
    static List<DynamicObject> loadRows(EmrDataQueryParams query, List<String> fields) {
        // Expects getBizModel to find the model; if it returns null, the code fails at the first
        // field or at the final query.
        BizModelBean bizModel = getBizModel(query);
        List<QFilter> filters = new ArrayList<>(4);
        if (query.getFieldMap() != null) {
            for (Map.Entry<Long, AnalysisSelectedItem> entry : query.getFieldMap().entrySet()) {
                BizModelFieldBean field = bizModel.getBizModelFieldMap().get(entry.getKey());
                List<EmrDefaultDimMember> members = entry.getValue() == null ? null : entry.getValue().getMembers();
                // A field gone from the model, one without members, or one not bound to a
                // dimension adds no filter and so does not restrict the rows.
                if (field == null || members == null || members.isEmpty() || !LongUtil.isvalidLong(field.getDimensionId())) {
                    continue;
                }
                EpbsMemberCache cache = EpbsMemberCacheHelper.get(query.getModelId(), field.getDimensionId());
                // Keeps insertion order and drops duplicates, so a member reached through several
                // chosen ranges is listed once.
                Set<String> numbers = new LinkedHashSet<>();
                for (EmrDefaultDimMember member : members) {
                    // A member the cache does not know, or one without an id, is matched by its
                    // own number alone. A known member is expanded over its range, and each member
                    // reached adds its number.
                    MemberBean bean = member.getId() == null ? null : cache.getMember(member.getId());
                    if (bean == null) {
                        numbers.add(member.getNumber());
                    } else {
                        RangeEnum.getRangeByVal(member.getScope()).getIter().get(bean, m -> numbers.add(m.getNumber()));
                    }
                }
                filters.add(new QFilter(field.getNumber(), "in", numbers));
            }
        }
        if (StringUtils.isNotEmpty(query.getFilterGridConditionStr())) {
            // The filter grid text is turned into a QFilter for this model; a null result adds
            // nothing.
            QFilter grid = FilterGridHelper.getQFilter(query.getModelId(), query.getBizModelId(), query.getFilterGridConditionStr());
            if (grid != null) {
                filters.add(grid);
            }
        }
        if (StringUtils.isNotEmpty(query.getOutQFilterStr())) {
            // An outside filter arrives as a serialized QFilter string and is restored as it is.
            filters.add(QFilter.fromSerializedString(query.getOutQFilterStr()));
        }
        // Selects the id plus the requested fields, ordered by id, and copies the result into a
        // mutable list.
        return new ArrayList<>(QueryServiceHelper.query(getDataEntity(bizModel), "id," + String.join(",", fields),
                filters.toArray(new QFilter[0]), "id"));
    }

    /** Cuts out the page asked for; without a page all rows are kept. Total and page go with the result. */
    static AnalysisDataResult toResult(List<String> fields, List<AnalysisDataResultRow> rows, AnalysisPageInfo pageInfo) {
        AnalysisDataResult result = new AnalysisDataResult();
        result.setSelectFields(fields);
        // A null pageInfo, or a page size of 0 or below, keeps all rows and leaves the result
        // without page info.
        if (pageInfo != null && pageInfo.getPageSize() > 0) {
            // The total counts all rows before the page is cut, and the caller's pageInfo object
            // itself is updated.
            pageInfo.setTotal(rows.size());
            // Pages start at 1. Example: 45 rows, page size 20, page 3 gives from 40 and to 45, so
            // 5 rows. Page 0 or below clamps to the first page, and a page past the end gives no
            // rows.
            int from = Math.min(rows.size(), Math.max(0, (pageInfo.getCurrPage() - 1) * pageInfo.getPageSize()));
            // The sublist is copied so the result does not hold a view of the full list.
            rows = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageInfo.getPageSize())));
            result.setPageInfo(pageInfo);
        }
        result.setRows(rows);
        return result;
    }

    static boolean isZero(Object value) {
        // signum ignores scale, so 0.00 counts as zero; only null and BigDecimal values can count
        // as zero, and an Integer 0 does not.
        return value == null || (value instanceof BigDecimal && ((BigDecimal) value).signum() == 0);
    }
}
