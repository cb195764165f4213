/*
 * Builds the share-factor report rows. The query parameters arrive as JSON in a custom parameter.
 * All grouping fields except the value field, plus an optional data range, become a grouped
 * model-data request, and ShareFactorHelper.accumulateTotal sums the returned rows per group key.
 * Each key is split back into its column values: dimension members are shown as number and name,
 * other values are formatted by data type, and the total is appended as plain text. A missing
 * parameter or an empty field list gives an empty data set with no columns, and row counts are
 * left in ThreadCache.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorReportQueryParam;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class ShareFactorDynReportListPlugin extends AbstractReportListDataPlugin  {


    /**
     * Returns the report rows; when the JSON parameter parses to null, an empty data set with no
     * columns comes back instead.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        // The string is read under the key ShareFactorDynReportFormPlugin.QUERY_PARAMS and must be
        // JSON for ShareFactorReportQueryParam.
        String params = (String) reportQueryParam.getCustomParam().get(ShareFactorDynReportFormPlugin.QUERY_PARAMS);
        ShareFactorReportQueryParam queryParam = JSONUtils.parse(params, ShareFactorReportQueryParam.class);

        // 获取数据范围
        String dataRangeJson = (String) reportQueryParam.getCustomParam().get("datarangejson");

        if (queryParam != null) {
            return buildEntryEntityByDyn(queryParam, dataRangeJson);
        }
        return new CollectionDataSet((Environment) (Object) Algo.create("queryShareFactorDynReport"), new ArrayList<>(), new RowMeta(new String[0], new DataType[0]));
    }


    /**
     * 构建动态维度分组的查询
     * - 根据查询参数分组查询
     * - 通过CollectionDataSet数据集转换
     */
    private DataSet buildEntryEntityByDyn(ShareFactorReportQueryParam queryParam, String dataRangeJson) {
        List<FieldInfo> fieldInfoList = queryParam.getFieldInfoList();
        if (CollectionUtils.isEmpty(fieldInfoList)) {
            return new CollectionDataSet((Environment) (Object) Algo.create("queryShareFactorDynReport"), new ArrayList<>(), new RowMeta(new String[0], new DataType[0]));
        }
        long modelId = queryParam.getModelId();
        long bizModelId = queryParam.getBizModelId();

        // Every selected field except xhgbsharefactor_val becomes a group-by column, in
        // fieldInfoList order; the key split below assumes each accumulated key lists its parts in
        // this same order.
        List<String> groupBy = fieldInfoList.stream().map(FieldInfo::getNumber).filter(number -> !number.equals("xhgbsharefactor_val")).collect(Collectors.toList());

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

        String metricNumber = queryParam.getMetricNumber();
        // A failed response stops the report with the service's message as a business exception.
        BizDataModelResponse response = EmrModelQueryServiceHelper.query(buildEmrModelRequest(modelId, bizModelId, groupBy, metricNumber, dataRangeJson, bizModelBean));
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        // For a multi model that is not an extension model, totals are read from the column
        // DimConstant.MEASURE_KEY rather than from the metric number used in the request.
        if (bizModelBean.isMultiAndNotExtModel()){
            metricNumber = DimConstant.MEASURE_KEY;
        }
        BizResultDataSet bizResultDataSet = (BizResultDataSet) response.getData();
        // Totals per group key in insertion order; null or empty gives a data set with columns but
        // no rows.
        LinkedHashMap<String, BigDecimal> numerator = ShareFactorHelper.accumulateTotal(bizResultDataSet, groupBy, metricNumber);


        Collection<Object[]> dataList = new ArrayList(16);
        // Lookup by field number; a duplicate number in fieldInfoList makes Collectors.toMap throw
        // IllegalStateException.
        Map<String, FieldInfo> fieldNumberMap = fieldInfoList.stream().collect(Collectors.toMap(FieldInfo::getNumber, Function.identity()));
        if (numerator != null && !numerator.isEmpty()) {
            for (Map.Entry<String, BigDecimal> entry : numerator.entrySet()) {
                Object[] newRecords = new Object[fieldInfoList.size()];

                // The limit -1 keeps trailing empty parts, so a key such as "A|" gives ["A", ""]
                // and blank group values keep their positions.
                String[] values = entry.getKey().split("\\|", -1);
                int col = 0;
                for (String selectNumber : groupBy) {
                    FieldInfo fieldInfo = fieldNumberMap.get(selectNumber);
                    // col advances only when a value is written, so a skipped field leaves no gap
                    // and the total lands right after the last written value.
                    if (fieldInfo != null && col < values.length) {
                        String showValue = values[col];
                        Long dimId = fieldInfo.getDimId();
                        Long fieldId = fieldInfo.getId();
                        // When the business model has no dimension for this field id, the raw key
                        // part is shown unchanged.
                        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
                        if (bizModelDim != null){
                            // A dimension field shows a found member as "number|name", e.g.
                            // "1001|Cash", and keeps the raw value when no member matches; other
                            // fields are formatted by RuleUtil from their data type.
                            if (IDUtils.isNotNull(dimId)) {
                                MemberBean member = bizModelDim.getMember(showValue);
                                if (member != null) {
                                    showValue = member.getNumber() + "|" + member.getNameString();
                                }
                            } else {
                                showValue = RuleUtil.getShowValue(bizModelDim.getDataType(), showValue, bizModelBean.isMultiModel());
                            }
                        }
                        newRecords[col]  = showValue;
                        col++;
                    }

                }
                BigDecimal value = entry.getValue();
                if (value != null) {
                    // Trailing zeros are stripped and plain notation forced, so 100.00 becomes
                    // "100" rather than "1E+2" and 12.500 becomes "12.5"; a null total leaves the
                    // cell empty.
                    newRecords[col] = value.stripTrailingZeros().toPlainString();
                }


                dataList.add((Object[]) newRecords);
            }
        }

        // Every column, the total included, is declared as a string because every cell is written
        // as text.
        DataType[] dataTypes = IntStream.range(0, fieldInfoList.size()).mapToObj(e -> DataType.StringType).toArray(DataType[]::new);

        // Column names come from ShareFactorHelper.getSignByNumber on each field's lower-case
        // number, one per field, matching the row width.
        List<String> fieldNums = fieldInfoList.stream().map(f -> ShareFactorHelper.getSignByNumber(f.getLowerCaseNumber())).collect(Collectors.toList());
        RowMeta rowMeta = new RowMeta(fieldNums.toArray(new String[0]), dataTypes);
        DataSet dataSet = this.wrapperDataSet(dataList, rowMeta);

        // Stores for the current thread the number of grouped rows built and the total reported by
        // the service pager.
        ThreadCache.put("showCount" , numerator != null ? numerator.size() : 0);
        ThreadCache.put("totalCount" , response.getPager().getTotal());

        if (dataSet == null) {
            return new CollectionDataSet((Environment) (Object) Algo.create("queryShareFactorDynReport"), new ArrayList<>(), new RowMeta(new String[0], new DataType[0]));
        }
        return dataSet;
    }

    /**
     * Wraps the rows and metadata in an in-memory CollectionDataSet; returns null only when
     * rowMeta is null.
     */
    public DataSet wrapperDataSet(Collection<Object[]> dataList, RowMeta rowMeta) {
        if (rowMeta == null) {
            return null;
        }
        return new CollectionDataSet((Environment) (Object) Algo.create("queryShareFactorDynReport"), dataList, rowMeta);
    }

    /**
     * Each group-by field is selected by name and the group string joins them with commas, e.g.
     * [entity, account] gives "entity,account"; relation or extension-multi models also select SUM
     * of the metric, aliased to the metric number.
     */
    private EmrModelRequest buildEmrModelRequest(Long modelId, Long bizModelId, List<String> groupBy, String metricNumber, String dataRangeJson, BizModelBean bizModelBean) {
        EmrModelRequest bizDataModelRequest = new EmrModelRequest(modelId, bizModelId);
        bizDataModelRequest.setModelId(modelId);
        bizDataModelRequest.setBizModelId(bizModelId);
        bizDataModelRequest.setGroup(String.join(",", groupBy));
        List<BizDataModelRequest.SelectField> selectFieldList = groupBy.stream()
                .map(fieldNumber -> {
                    BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField();
                    selectField.setName(fieldNumber);
                    return selectField;
                })
                .collect(Collectors.toList());
        if (bizModelBean.isRelationModelOrExtMultiModel()){
            BizDataModelRequest.SelectField metricSelectField = new BizDataModelRequest.SelectField();
            metricSelectField.setAlias(metricNumber);
            metricSelectField.setFunc("SUM");
            metricSelectField.setName(metricNumber);
            selectFieldList.add(metricSelectField);
        }

        // Multi models get a page size of 100000, and every request sets top to 100000.
        if (bizModelBean.isMultiModel()){
            BizDataModelRequest.Pager pager = bizDataModelRequest.getPager();
            pager.setPageSize(100000);
        }
        bizDataModelRequest.setSelects(selectFieldList);
        bizDataModelRequest.setTop(100000);

        // 设置过滤条件 - 数据范围
        if (StringUtils.isNotBlank(dataRangeJson)) {
            List<QFilter> dataRangeFilters = ShareFactorHelper.buildDataRangeQFilters(dataRangeJson, bizModelBean, bizModelBean.isMultiModel());
            if (!dataRangeFilters.isEmpty()) {
                bizDataModelRequest.setFilters(dataRangeFilters);
            }
        }
        return bizDataModelRequest;
    }
}
