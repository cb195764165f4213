/*
 * Backs a debug page for a share (allocation) rule: it runs the rule engine for one debug tab,
 * turns the resulting rows into a dynamic entry grid, and colours selected rows and cells. Data
 * flows from afterCreateNewData through queryData (engine DataSet to ordered field-to-value maps),
 * then createColumns (grid columns taken from the first row's keys) and fillData (rows, totals
 * text, style maps). fillData stores the style maps, the before/after-share totals and the totals
 * row in the page cache, where initialize, afterBindData and exportData read them back. Export
 * runs as a background job, and closedCallBack turns the job's returned URLs into client
 * downloads.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleDebugTabEnum;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.service.ShareRuleDebugAsynExcelExportTask;
import kd.epm.emr.business.rules.sharerule.service.ShareRuleEngineService;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 分摊规则调试动态表单插件
 */
public class ShareRuleDebugQueryPlugin extends AbstractEmrBaseListPlugin implements DynamicPage, IPluginProviderService, IConsumerService {

    /**
     * Keys of the custom parameters passed in when the form is shown; MODEL, BIZMODEL and
     * ORIGIN_BIZMODEL are read again in createColumns, fillData and exportData.
     */
    private static final String MODEL = "model";
    private static final String DOMAIN = "domain";
    private static final String RULE = "rule";
    private static final String BIZMODEL = "bizmodel";
    private static final String ORIGIN_BIZMODEL = "origin_bizmodel";
    private static final String FACTORJSON = "factorjson";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page cache key holding, as JSON, the grid field keys mapped to the row indexes of cells that
     * show dynamic-calculation members.
     */
    private static final String CACHE_FIELDKEYROWS = "cache_fieldkeyrows";
    /**
     * Page cache key holding, as JSON, each hidden-field value mapped to the row indexes that take
     * that value as their background colour.
     */
    private static final String CACHE_HIDDEN_COLOR = "cache_hidden_color";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Query first, then build the entry, because the grid's columns come from the keys of the
        // first queried row.
        List<LinkedHashMap<String, Object>> fieldIdValueMapList = queryData();
        createEntry(fieldIdValueMapList);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The class implements DynamicPage itself, so this check always passes and dynamicInit
        // always runs.
        if (this instanceof DynamicPage) {//如果为动态表单
            ((DynamicPage) this).dynamicInit();
        }
        //如果页面缓存中有单元格的样式，则恢复单元格
        String fieldKeyRowsStr = getPageCache().getBigObject(CACHE_FIELDKEYROWS);
        // Reapplies the cell styles saved by fillData whenever initialize runs again, so the
        // colours return without running the rule engine again.
        if (StringUtils.isNotEmpty(fieldKeyRowsStr)) {
            Map<String, List<Integer>> fieldKeyRowsMap = JSONUtils.parse(fieldKeyRowsStr, Map.class);
            if (fieldKeyRowsMap != null && !fieldKeyRowsMap.isEmpty()) {
                this.updateCellStyle(fieldKeyRowsMap);
            }
        }

        // Row background colours are restored the same way from the map keyed by hidden-field
        // value.
        String rowColorStr = getPageCache().getBigObject(CACHE_HIDDEN_COLOR);
        if (StringUtils.isNotEmpty(rowColorStr)) {
            Map<String, List<Integer>> rowColorMap = JSONUtils.parse(rowColorStr, Map.class);
            if (MapUtils.isNotEmpty(rowColorMap)) {
                this.updateEntryStyle(rowColorMap);
            }
        }
    }

    /**
     * 查询规则计算的数据
     *
     * @return 数据
     */
    private List<LinkedHashMap<String, Object>> queryData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = LongUtil.toLong(formShowParameter.getCustomParam(MODEL));
        Long domainId = LongUtil.toLong(formShowParameter.getCustomParam(DOMAIN));
        Long ruleId = LongUtil.toLong(formShowParameter.getCustomParam(RULE));
        Long logicId = LongUtil.toLong(formShowParameter.getCustomParam("logicId"));
        Long bizModelId = LongUtil.toLong(formShowParameter.getCustomParam(BIZMODEL));
        // The factor JSON matters only for factor-based sharing; there the factor column label
        // defaults to a fixed text, and for a dynamic factor it is replaced by the name of the
        // dimension the factor points to.
        ShareRuleFactorPageVo factorPageVo = JSONUtils.parse((String) getFormCustomParam(FACTORJSON), ShareRuleFactorPageVo.class);
        if (factorPageVo != null && ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorPageVo.getFactorShareType())) {
            getPageCache().put("cache_factormetricname", ResManager.loadKDString("因子值", "ShareRuleDebugQueryPlugin_2", "epm-emr-formplugin"));
            Long shareFactorId = factorPageVo.getShareFactorId();
            DynamicObject shareFactor = QueryServiceHelper.queryOne("emr_sharefactor_entity",
                    "id,field,type", new QFilter("id", "=", shareFactorId).toArray());
            if (shareFactor != null) {
                if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(shareFactor.getString("type"))) {
                    // For a dynamic factor the "field" column holds a dimension id, which is
                    // looked up on the target business model.
                    IBizModelDim bizModelDim = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDim(shareFactor.getLong("field"));
                    if (bizModelDim != null) {
                        getPageCache().put("cache_factormetricname", bizModelDim.getNameString());
                    }
                }
            }
        }

        //初始化执行参数
        RuleExecParam.RuleExecCommonParam ruleExecCommonParam = new RuleExecParam.RuleExecCommonParam();
        String filterParamStr = (String) formShowParameter.getCustomParam("filterParams");
        List<Map<String, String>> filterMapList = null;
        // With no filter parameters the list stays empty and the engine runs with no common
        // dimension filters.
        if (StringUtils.isNotEmpty(filterParamStr)) {
            filterMapList = JSONUtils.parseArray(filterParamStr, Map.class);
        }
        filterMapList = filterMapList == null ? new ArrayList<>(16) : filterMapList;
        for (Map<String, String> dimFieldMap : filterMapList) {
            String dimNum = dimFieldMap.get("dimNum");
            Long memberId = LongUtil.toLong(dimFieldMap.get("memberId"));
            String memberNumber = dimFieldMap.get("memberNumber");
            // Filter entries whose memberId converts to no usable id are skipped, so only rows
            // with a member become execution parameters.
            if (IDUtils.isNotNull(memberId)) {
                ruleExecCommonParam.addCommonParamPair(dimNum, memberId, memberNumber);
            }
        }
        List<LinkedHashMap<String, Object>> fieldIdValueMapList = new ArrayList<>(16);
        String debugEnumValue = (String) formShowParameter.getCustomParam("debugEnumValue");
        ShareRuleDebugTabEnum debugTabEnum = ShareRuleDebugTabEnum.getEnumByValue(debugEnumValue);
        // A missing or unknown debug tab value yields a null DataSet, and the method then returns
        // an empty list, which leaves the grid with no columns and no rows.
        try (DataSet dataSet = doQueryData(modelId, logicId, debugTabEnum, ruleExecCommonParam)) {
            if (dataSet != null) {
                RowMeta rowMeta = dataSet.getRowMeta();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    LinkedHashMap<String, Object> rowMap = new LinkedHashMap<>(16);
                    for (Field field : rowMeta.getFields()) {
                        String fieldId = field.getName();
                        // The grouping key column is internal to the DataSet and is never shown as
                        // a grid column.
                        if ("$groupKey".equals(fieldId)) {
                            continue;
                        }
                        Object value = row.get(fieldId);
                        if (DataType.DateType.equals(field.getDataType())) {
                            // Dates become OLAP date strings, and decimals are made plain so the
                            // grid shows no exponent, e.g. 1.2300 becomes "1.23" and 1E+3 becomes
                            // "1000".
                            value = OlapDateUtils.getOlapDateString(value);
                        } else if (value instanceof BigDecimal) {
                            //科学计数法转换成字符
                            value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                        }
                        rowMap.put(fieldId, value);
                    }
                    fieldIdValueMapList.add(rowMap);
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        return fieldIdValueMapList;
    }

    public DataSet doQueryData(Long modelId, Long logicId, ShareRuleDebugTabEnum debugTabEnum, RuleExecParam.RuleExecCommonParam ruleExecCommonParam) {
        // Each tab asks the engine for a different DataSet; the source DataSet is closed by
        // try-with-resources once the limited DataSet has been taken from it.
        if (debugTabEnum != null) {
            ShareRuleEngineService shareRuleEngineService = getShareRuleEngineService(modelId, logicId, ruleExecCommonParam);
            switch (debugTabEnum) {
                case ORIGIN:
                    try (DataSet sourceDataSet = shareRuleEngineService.queryShareSourceDataSet()) {
                        // Source and reversal tabs show at most 1000 rows; the factor tab has no
                        // limit.
                        return sourceDataSet.limit(0, 1000);
                    }
                case FACTOR:
                    return shareRuleEngineService.queryShareFactorDataSet();
                case RESULT:
                    try (DataSet shareTargetDataSet = shareRuleEngineService.createShareTargetDataSet()) {
                        // The result tab keeps up to 100001 rows; fillData treats the last of
                        // these rows as the totals row.
                        return shareTargetDataSet.limit(0, 100001);
                    }
                case REVER:
                    try (DataSet shareOffsetDataSet = shareRuleEngineService.createShareOffsetDataSet()) {
                        return shareOffsetDataSet.limit(0, 1000);
                    }
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * A new engine is built on each call with the third argument set to true; the method is
     * public, so a subclass can supply a different engine.
     */
    public ShareRuleEngineService getShareRuleEngineService(Long modelId, Long logicId, RuleExecParam.RuleExecCommonParam ruleExecCommonParam) {
        return new ShareRuleEngineService(modelId, logicId, true, ruleExecCommonParam);
    }

    private void createEntry(List<LinkedHashMap<String, Object>> fieldIdValueMapList) {
        createColumns(fieldIdValueMapList);
        fillData(fieldIdValueMapList);
    }

    private void createColumns(List<LinkedHashMap<String, Object>> fieldNumberValueMapList) {

        // Null is treated as an empty list, which gives an entry with no columns.
        fieldNumberValueMapList = fieldNumberValueMapList == null ? new ArrayList<>(16) : fieldNumberValueMapList;
        //获取模型ID
        Long modelId = LongUtil.toLong(this.getFormCustomParam(MODEL));
        //获取目标模型ID
        Long bizModelId = LongUtil.toLong(this.getFormCustomParam(BIZMODEL));
        //原数模型ID
        Long originBizModelId = LongUtil.toLong(this.getFormCustomParam(ORIGIN_BIZMODEL));

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        BizModelBean originBizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(originBizModelId);

        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(fieldNumberValueMapList)) {
            // Column order follows the insertion order of the first row's LinkedHashMap, and each
            // field number is mapped to its grid key with getSignByNumber, the same mapping
            // fillData uses to set values.
            fieldNumberValueMapList.get(0).forEach((fieldNumber, value) -> {
                String name = ShareRuleHelper.getDebugFieldShowName(fieldNumber, bizModelBean, originBizModelBean, this.getPageCache().get("cache_factormetricname"));
                Element element = new TextEditElement(name, ShareFactorHelper.getSignByNumber(fieldNumber), "");
                element.setFontSize(12);
                // Every column is locked in the new, edit and view states, so the debug grid
                // cannot be edited.
                element.setLock("new,edit,view");
                // The id column of a relation model, columns with the hidden prefix and raw-source
                // columns whose source dimension is not a metric are all made visible only in the
                // audit state.
                if ("id".equals(fieldNumber) && bizModelBean.isRelationModel()) {
                    element.setVisible("audit");
                }
                if (fieldNumber.startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias())) {
                    element.setVisible("audit");
                }
                if (fieldNumber.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                    // Raw-source field numbers are the source model's field number behind a
                    // prefix; stripping the prefix gives the key looked up on the origin model.
                    String sourceField = fieldNumber.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
                    IBizModelDim originBizModelDim = originBizModelBean.getBizModelDim(sourceField);
                    if (originBizModelDim != null && !originBizModelDim.isMetric()) {
                        element.setVisible("audit");
                    }
                }
                entry.addElement(element);
            });
        }
        entry.setOrderAndFilter(1);
        page.addEntry(entry);

        // The page is registered with the view before updatePage, so the new entry exists before
        // fillData adds rows to it.
        setPage(this.getView(), page);

        this.updatePage(page);
    }

    public void updatePage(Page page) {
        page.updatePage(this.getView());
    }

    /**
     * 将查询结果填充到动态表单
     */
    public void fillData(List<LinkedHashMap<String, Object>> fieldNumberValueMapList) {
        // Rereads the same custom parameters as createColumns; a member lookup on the wrong
        // business model would give no member names.
        String debugEnumValue = (String) this.getFormCustomParam("debugEnumValue");
        //获取模型ID
        Long modelId = LongUtil.toLong(this.getFormCustomParam(MODEL));
        //获取目标模型ID
        Long bizModelId = LongUtil.toLong(this.getFormCustomParam(BIZMODEL));
        //原数模型ID
        Long originBizModelId = LongUtil.toLong(this.getFormCustomParam(ORIGIN_BIZMODEL));

        //获取模型缓存
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originBizModelId);

        // Rows are added to the entry collection of the current data entity, so each row index
        // stored below is that row's position in this collection.
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        //存在动态成员的单元格行信息缓存
        Map<String, List<Integer>> fieldKeyRowsMap = new HashMap<>(16);
        //分摊后全部的要显示的字段数据
        Map<String, Object> sumRow = new HashMap<>(16);
        //结果表签字需展示的字段汇总
        if (ShareRuleDebugTabEnum.RESULT.getValue().equals(debugEnumValue) && CollectionUtils.isNotEmpty(fieldNumberValueMapList)) {
            // On the result tab the last queried row is taken out of the list and used for totals,
            // so it never becomes a grid row; this changes the caller's list.
            LinkedHashMap<String, Object> lastFieldIdValueMap = fieldNumberValueMapList.remove(fieldNumberValueMapList.size() - 1);
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            AtomicBoolean isFirstField = new AtomicBoolean(true);
            // The first key of the totals row gets the "total amount" label; metric fields and the
            // measure key are copied into sumRow and added to the text as "name,value;", e.g. a
            // metric named A with 100.00 adds "A,100;".
            lastFieldIdValueMap.forEach((k, v) -> {
                if (isFirstField.get()) {
                    sumRow.put(k, ResManager.loadKDString("金额合计", "ShareRuleDebugQueryPlugin_7", "epm-emr-formplugin"));
                    isFirstField.set(false);
                }
                // Raw-source fields describe the source before sharing and go to the before-share
                // text; all other fields go to the after-share text.
                if (k.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                    String filedNumber = k.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
                    IBizModelDim bizModelDim = originBizModelBean.getBizModelDim(filedNumber);
                    if (Objects.nonNull(bizModelDim) && bizModelDim.isMetric()) {
                        sb1.append(bizModelDim.getNameString()).append(",").append(NumberUtil.toBigDecimal(v).stripTrailingZeros().toPlainString()).append(";");
                        sumRow.put(k, v);
                    } else if (DimConstant.MEASURE_KEY.equals(filedNumber)) {
                        sb1.append(filedNumber).append(",").append(NumberUtil.toBigDecimal(v).stripTrailingZeros().toPlainString()).append(";");
                        sumRow.put(k, v);
                    }
                } else {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(k);
                    if (Objects.nonNull(bizModelDim) && bizModelDim.isMetric()) {
                        sb.append(bizModelDim.getNameString()).append(",").append(NumberUtil.toBigDecimal(v).stripTrailingZeros().toPlainString()).append(";");
                        sumRow.put(k, v);
                    } else if (DimConstant.MEASURE_KEY.equals(k)) {
                        sb.append(k).append(",").append(NumberUtil.toBigDecimal(v).stripTrailingZeros().toPlainString()).append(";");
                        sumRow.put(k, v);
                    }
                }
                // A fixed colour value is put under the hidden colour field, so the exported
                // totals row carries its own background colour.
                sumRow.put(ShareRuleModelMappingEnum.HIDDEN.getAlias() + "colorfield", "FFF5D0");
            });
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.put("sumbeforeshare", ResManager.loadKDString("分摊前合计：%s", "ShareRuleDebugQueryPlugin_8", "epm-emr-formplugin", sb1.toString()));
            pageCache.put("sumaftershare", ResManager.loadKDString("分摊后合计：%s", "ShareRuleDebugQueryPlugin_9", "epm-emr-formplugin", sb.toString()));
            // These three cache entries are read by afterBindData for the labels and by exportData
            // for the totals row.
            pageCache.put("sumRow", JSONUtils.toJson(sumRow));
        }
        //按隐藏字段的值记录需设置背景色的行
        Map<String, List<Integer>> map = new HashMap<>();
        //循环设置数据值
        for (LinkedHashMap<String, Object> fieldIdValueMap : fieldNumberValueMapList) {
            //新增分录行
            DynamicObject addNew = entryEntity.addNew();
            // Raw-source fields are looked up on the origin model and all other fields on the
            // target model, each with that model's multi-model flag.
            fieldIdValueMap.forEach((fieldNumber, value) -> {
                IBizModelDim bizModelDim;
                boolean multiModel;
                if (fieldNumber.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                    bizModelDim = originBizModelBean.getBizModelDim(fieldNumber.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length()));
                    multiModel = originBizModelBean.isMultiModel();
                } else {
                    bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
                    multiModel = bizModelBean.isMultiModel();
                }
                //如果为成员维度，设置成员名称
                if (bizModelDim != null) {
                    // A string value on a dimension with a dimension id is a member number; when
                    // the member is found, the value shows as "number|name", e.g. "D001" with name
                    // "Sales" becomes "D001|Sales".
                    if (IDUtils.isNotNull(bizModelDim.getDimensionId()) && value instanceof String) {
                        MemberBean member = bizModelDim.getMember((String) value);
                        if (member != null) {
                            // On the result and reversal tabs, cells holding a dynamic-calculation
                            // member are recorded against the row just added, which is at index
                            // size()-1 because addNew has already run.
                            if ((ShareRuleDebugTabEnum.RESULT.getValue().equals(debugEnumValue) || ShareRuleDebugTabEnum.REVER.getValue().equals(debugEnumValue))
                                    && MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(member.getStorageType())) {
                                fieldKeyRowsMap.computeIfAbsent(ShareFactorHelper.getSignByNumber(fieldNumber), k -> new ArrayList<>()).add(entryEntity.size() - 1);
                            }
                            value = value + "|" + member.getName();
                        }
                    } else {
                        // Dimensions without a dimension id, and non-string values, are formatted
                        // by RuleUtil using the dimension's data type and the multi-model flag.
                        value = RuleUtil.getShowValue(bizModelDim.getDataType(), value, multiModel);
                    }
                }

                // Values that are still decimals after formatting are made plain in the same way
                // as in queryData.
                if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }

                if (fieldNumber.startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias())) {
                    // The hidden field's value is used as a colour key; rows 0 and 2 both holding
                    // value X give {X: [0, 2]}, and both rows get background X.
                    map.computeIfAbsent(String.valueOf(value), k -> new ArrayList<>()).add(entryEntity.size() - 1);
                }
                addNew.set(ShareFactorHelper.getSignByNumber(fieldNumber), value);
            });
        }

        // Style maps are cached only when they are not empty, so afterBindData reports dynamic
        // members only when at least one cell was marked.
        if (!fieldKeyRowsMap.isEmpty()) {
            getPageCache().putBigObject(CACHE_FIELDKEYROWS, JSONUtils.toString(fieldKeyRowsMap));
            this.updateCellStyle(fieldKeyRowsMap);
        }

        if (MapUtils.isNotEmpty(map)) {
            getPageCache().putBigObject(CACHE_HIDDEN_COLOR, JSONUtils.toString(map));
            this.updateEntryStyle(map);
        }

        // Refreshes only the entry grid, so the client shows the new rows and styles.
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void updateEntryStyle(Map<String, List<Integer>> map) {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        map.forEach((fieldKey, rows) -> {
            // Each key is passed as the colour, with every row index that carries it.
            entryGrid.setRowBackcolor(fieldKey, rows.stream().mapToInt(Integer::intValue).toArray());
        });
    }

    /**
     * 存在动态成员的单元格需设置单元格样式
     *
     * @param fieldKeyRowsMap 单元格行数缓存数据
     */
    public void updateCellStyle(Map<String, List<Integer>> fieldKeyRowsMap) {
        //循环设置单元格
        List<CellStyle> csList = this.getCellStyleList(fieldKeyRowsMap);
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(csList);
    }

    /**
     * Builds one CellStyle per field key and row pair, all with the same fixed background colour;
     * an empty map gives an empty list.
     */
    public List<CellStyle> getCellStyleList(Map<String, List<Integer>> fieldKeyRowsMap) {
        List<CellStyle> csList = new ArrayList<>();
        fieldKeyRowsMap.forEach((fieldKey, rows) -> {
            for (Integer row : rows) {
                CellStyle cs = new CellStyle();
                cs.setBackColor("#ffcccc");
                cs.setFieldKey(fieldKey);
                cs.setRow(row);
                csList.add(cs);
            }
        });
        return csList;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sends two messages to the "emr_sharerule_debug" receiver: the row count plus whether
        // dynamic members were marked, then the two totals labels, which are null unless the
        // result tab filled them.
        super.afterBindData(e);
        Integer count = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        Map<String, Object> contextData = new HashMap<>(2);
        contextData.put("entity_count", count);
        // Whether dynamic members exist is derived from the cached style map, which fillData
        // writes only when at least one cell was marked.
        contextData.put("is_containdyn", String.valueOf(StringUtils.isNotEmpty(getPageCache().getBigObject(CACHE_FIELDKEYROWS))));
        this.sendMessage("emr_sharerule_debug", new EpbsContext("entity_context", contextData));

        Map<String, Object> contextData1 = new HashMap<>(2);
        contextData1.put("sumbeforeshare", getPageCache().get("sumbeforeshare"));
        contextData1.put("sumaftershare", getPageCache().get("sumaftershare"));
        this.sendMessage("emr_sharerule_debug", new EpbsContext("display_label", contextData1));
    }

    public void exportData(String fileName) {
        //获取模型ID
        Long modelId = LongUtil.toLong(this.getFormCustomParam(MODEL));
        //获取目标模型ID
        Long bizModelId = LongUtil.toLong(this.getFormCustomParam(BIZMODEL));
        //原数模型ID
        Long originBizModelId = LongUtil.toLong(this.getFormCustomParam(ORIGIN_BIZMODEL));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Exporting an empty grid only shows a notice and starts no job.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("无数据可导出。", "ShareRuleDebugQueryPlugin_4", "epm-emr-formplugin"));
            return;
        }
        // Exporting runs as a stoppable background job of ShareRuleDebugAsynExcelExportTask; it
        // receives the model ids, this page's id, the file name and the cached totals row, and its
        // result returns through closedCallBack under "export_data".
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder
                .setCanStop(true)
                .setJobInfoCanStop(true)
                .setShowClose(true)
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("数据导出", "EmrDataAddInputListPlugin_2", "epm-emr-formplugin"))
                .setTaskClassName(ShareRuleDebugAsynExcelExportTask.class.getName())
                .addCustomParams("modelId", modelId)
                .addCustomParams("bizModelId", bizModelId)
                .addCustomParams("originBizModelId", originBizModelId)
                .addCustomParams("pageId", this.getView().getPageId())
                .addCustomParams("fileName", fileName)
                .addCustomParams("sumRow", getPageCache().get("sumRow"))
                .showForm(this, new CloseCallBack(this, "export_data"));
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        // Only the "export_context" operation starts an export, using the message's fileName;
        // every message gets an empty result.
        if ("export_context".equals(context.getOpKey())) {
            Map<String, Object> data = (Map<String, Object>) context.getData();
            this.exportData((String) data.get("fileName"));
        }
        return new EpbsOperationResult();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The job returns taskinfo as JSON text; its "data" object holds the file URLs, an
        // optional over-limit notice and a stop flag.
        if ("export_data".equals(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> dowanDataMap = (Map<String, Object>) event.getReturnData();
            Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap)
                    .map(e -> e.get("taskinfo"))
                    .map(e -> JSONUtils.parse(e.toString(), JSONObject.class))
                    .map(e -> e.getJSONObject("data"));
            // With no data object the URL list is empty and the stop flag counts as false, so the
            // no-data notice is shown.
            List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class)).orElse(Collections.EMPTY_LIST);
            String overMaxDataTip = dataObject.map(e -> e.getString("overMaxDataTip")).orElse(null);
            if (CollectionUtils.isNotEmpty(urls)) {
                // On success every file is downloaded and an export log is written with the
                // business model number, left empty when no business model id was passed.
                downField(urls);
                String bizModelNum = "";
                Long bizModelId = LongUtil.toLong(this.getFormCustomParam(BIZMODEL));
                if (IDUtils.isNotNull(bizModelId)) {
                    bizModelNum = EmrModelCacheHelper.get(this.getModelId()).getBizModelById(bizModelId).getNumber();
                }
                this.writeLog((IOperationTypeInfo) OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(bizModelNum));
                //显示超出的上限数据提示
                if (kd.epm.epbs.common.util.StringUtils.isNotBlank(overMaxDataTip)) {
                    this.getView().showTipNotification(overMaxDataTip);
                }
            } else if (dataObject.map(e -> e.getBoolean("isStop")).orElse(false)) {
                this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。", "EmrDataAddInputListPlugin_5", "epm-emr-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "EmrDataAdjustPlugin_6", "epm-emr-formplugin"));
            }
        }
    }

    /**
     * Each URL is first authorised for this model, the EMR app and the share rule edit form with a
     * fixed permission item, and then pushed to the client as a download action.
     */
    public void downField(List<String> urls) {
        for (String url : urls) {
            //授权下载URL
            DownFileUtil.authorizedDownLoadFileUrl(url, this.getModelId(), AppTypeEnum.EMR.getAppNum(), "emr_share_rule_edit", "47150e89000000ac");
            ((IClientViewProxy) this.getPlugin().getView().getService(IClientViewProxy.class)).addAction("download", url);
        }
    }
}
