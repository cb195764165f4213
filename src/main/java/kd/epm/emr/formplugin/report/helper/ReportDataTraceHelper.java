/*
 * Turns the report cells selected in a spread into data-trace link parameters and opens a trace
 * page, either the data-trace page or the card-trace page, in a new main tab. Each cell is
 * checked, then routed to one of two collectors: relation-model areas go through a checker that
 * returns a tip on failure, and other areas go through the multidimensional collector. Both
 * collectors share one map of parameters keyed by area id, built lazily, so every cell of the same
 * area adds a measure to the same entry. Dimension and filter info is added only by the first cell
 * of an area. The first error tip stops collection and is shown instead of opening the page.
 */
package kd.epm.emr.formplugin.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.datatrace.DataTraceDimensionInfo;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.emr.formplugin.report.AbstractReportProcessPlugin;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 报表数据追溯帮助类
 */
public class ReportDataTraceHelper {

    /**
     * Custom-parameter key under which the model id is passed to the trace page as a string.
     */
    public static final String MODEL_PARAM = "model";

    /**
     * Custom-parameter key for the trace source; this class always passes the report source
     * number.
     */
    public static final String LINKSOURCE_PARAM = "linkSource";

    /**
     * Custom-parameter key for the byte-serialized list of link parameters.
     */
    public static final String PARAMS_PARAM = "params";

    //追溯页面主页
    public static final String FORM_EMR_DATATRACEPAGE = "emr_datatracepage";

    // 数据追溯
    public static void openDataTrace(AbstractReportProcessPlugin plugin) {
        openTraceForm(plugin, FORM_EMR_DATATRACEPAGE);
    }

    // 卡片追溯
    public static void cardTrace(AbstractReportProcessPlugin plugin) {
        openTraceForm(plugin, "emr_cardtrace");
    }

    /**
     * Walks the selected cells, validates and collects each one, then either shows the first error
     * tip or opens traceFormId with the collected parameters; nothing opens when no cell yielded
     * parameters.
     */
    public static void openTraceForm(AbstractReportProcessPlugin plugin, String traceFormId) {
        String tips = null;
        SpreadSelector selector = plugin.getSpreadSelector();
        // Keyed by area id; insertion order keeps the areas in the order they were first selected,
        // and that order is the order of the serialized list.
        Map<String, DataTraceLinkParams> linkParamMap = new LinkedHashMap(16);
        // Overwritten by every cell that has a context, so the last such cell decides the value
        // sent to the page.
        Long bizModelId=null;
        if (selector != null) {
            for (Point point : selector.getSelectCells()) {
                CellInfo cellInfo = plugin.getCellInfo(point.y, point.x);
                IDataAreaSetting dsa;
                // A cell outside any data area cannot be traced, and the whole selection is
                // rejected.
                if ((dsa = cellInfo.getAreaSetting()) == null) {
                    tips = ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin");
                    break;
                }
                // Only card trace rejects multi-model business models that are not MDDX.
                if(StringUtils.equals(traceFormId, "emr_cardtrace")) {
                    BizModelBean bizModelBean=EpbsModelCacheHelper.get(cellInfo.getModelId()).getBizModelByNum(dsa.getBizModelNum());
                    if (bizModelBean != null && bizModelBean.isMultiModel()&&!bizModelBean.isMddx()) {// 暂不支持存储在MDD的数据模型的追溯
                        tips = ResManager.loadKDString("后续发布的补丁将会支持存储在MDD的数据模型的追溯。", "ReportDataTraceHelper_0", "epm-emr-formplugin");
                        break;
                    }
                }
                if (dsa.isRelation()) {// 特殊处理关系模型
                    // The checker returns null on success, so tips stays empty and the loop goes
                    // on; any non-empty tip stops the loop.
                    if (StringUtils.isNotEmpty(tips = collectAndCheckRDLinkParams(cellInfo, linkParamMap))) break;
                } else {
                    if (!cellInfo.isMDCell()) {
                        tips = ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin");
                        break;
                    }
                    // 收集参数
                    ReportLockService lockService = plugin.getReportLockService(true, null, false);
                    // A non-null lock result means the user may not see this cell's data.
                    if (lockService.doEasyLockControl(cellInfo.exchangeDimMem(), cellInfo.getContext().getBizModelId(), true) != null) {
                        tips = ResManager.loadKDString("追溯数存在无权的数据，请重新选择。", "ReportTraceHelper_3", "epm-emr-formplugin");
                        break;
                    }
                    collectMDLinkParams(cellInfo, linkParamMap);
                }
                if ( cellInfo.getContext()!=null){
                    bizModelId=cellInfo.getContext().getBizModelId();
                }
            }
        } else {
            tips = ResManager.loadKDString("请选择单元格区域。", "SpreadBasePlugin_0", "epm-emr-formplugin");
        }
        // One bad cell discards everything collected from earlier cells, because the tip takes
        // priority over opening the page.
        if (StringUtils.isNotBlank(tips)) {
            plugin.getView().showTipNotification(tips);
        } else if (MapUtils.isNotEmpty(linkParamMap)) {// 打开追溯页面
            FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter(plugin.getView(), traceFormId, ShowType.MainNewTabPage, null, null, null, plugin.getModelId());
            showParameter.setCustomParam(LINKSOURCE_PARAM, DataTraceSourceEnum.REPORT.getNumber());
            // The values are copied into an ArrayList so that a serializable list is sent, one
            // entry per area.
            showParameter.setCustomParam(PARAMS_PARAM, ObjectSerialUtil.toByteSerialized(new ArrayList<>(linkParamMap.values())));
            showParameter.setCustomParam(MODEL_PARAM,  plugin.getModelId()+"");// 模型id
            // If no selected cell had a context, the string "null" is sent.
            showParameter.setCustomParam("KEY_BIZMODEL_ID", bizModelId+"");// 业务模型id
            showParameter.setCustomParam("entityNum",plugin.getReportContext().getMainDimNum());
            showParameter.setParentPageId(plugin.getView().getPageId());
            plugin.getView().showForm(showParameter);
        }
    }


    /**
     * Validates a relation-model cell and, on success, adds its measure to the area's link
     * parameters and returns null; otherwise returns the tip to show.
     */
    private static String collectAndCheckRDLinkParams(CellInfo cellInfo, Map<String, DataTraceLinkParams> linkParamMap) {
        // 1、当前选中的是否为单度量(除了度量字段维度系统默认的视角维度都需要在视图上设值)
        // 2、度量字段是否存在相应的关系模型，如果不存在返回提示
        String fieldNum = cellInfo.getFieldNum();

        // Default tip, reused by every check that rejects the field as not being a single measure.
        String tips = ResManager.loadKDString("只能对单一度量或数据字段进行数据追溯，请重新选择。", "ReportTraceHelper_0", "epm-emr-formplugin");
        if (!cellInfo.isEffectiveCell()) {
            return ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin");
        }
        if (StringUtils.isEmpty(fieldNum)) {
            return tips;
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(cellInfo.getModelId()).getBizModelByNum(cellInfo.getAreaSetting().getBizModelNum());
        BizModelFieldBean relationFieldBean;
        // A field missing from the business model falls through to the "field does not exist" tip
        // at the end.
        if (bizModelBean != null && (relationFieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum)) != null) {
            // For extended multi-models the field must be a metric of the main model; for others
            // it must carry no relation type.
            if (bizModelBean.isExtMultiModel()) {
                // 主模型度量
                if (!relationFieldBean.isMetric()) {
                    return tips;
                }
            } else {
                // 关系模型度量
                if (RelationTypeEnum.NOTHING != relationFieldBean.getRelationType()) {
                    return tips;
                }
            }
            // Both the cell-level no-permission flag and the field-hiding permission list are
            // checked before anything is added.
            if (!cellInfo.isNoPerm() && !RelationDataPermService.getInstance(cellInfo.getModelId(), cellInfo.getContext().getBizModelId()).getHiddenFields().contains(fieldNum)) {// 判断是否有权限
                DataTraceLinkParams linkParam = getDataTraceLinkParam(cellInfo, linkParamMap);
                // 获取模型中关系字段的默认值
                Map<String, Object> allFieldDefVals = RelationDataPermService.getDefaultVals(bizModelBean);
                // Two selected cells of field "amount" in one area both pass; selecting "amount"
                // and then "qty" in the same area returns the tip, so each area traces one field.
                if (CollectionUtils.isNotEmpty(linkParam.getMeasureList())) {//一个度量字段中可能存在重复的度量字段维度信息，但是由于是同一个区域只需要获取一次度量字段即可
                    DataTraceLinkParams.Measure next = linkParam.getMeasureList().get(0);
                    if (!fieldNum.equals(next.getMeasureNumber())) {
                        return tips;
                    }
                } else {
                    // 按照当前选中的单元格，将维度和成员设置到视图上
                    cellInfo.exchangeDimMem().forEach((k, v) -> {
                        // When the cell has a period variable, the year or period dimension is
                        // left out of the view info.
                        if (cellInfo.hasPeriodVar() && k.equals(cellInfo.getYearOrPeriodDimNum(true))) return;
                        boolean isLock;
                        // View dimensions are marked locked and page dimensions unlocked; all
                        // others stay out of the view info.
                        if ((isLock = cellInfo.getViewDims().contains(k)) || cellInfo.getPageDims().contains(k)) {
                            addDataTraceDimensionInfo(cellInfo, linkParam, k, v, isLock, false);
                        }
                    });
                    //获取视角字段的过滤条件添加
                    addFieldFilterFromView(linkParam, cellInfo, allFieldDefVals);
                    //配置需要进行求和的字段
                    linkParam.setNeedSumFieldNums((Set) FloatLogicHelper.getSumFieldsByViewPoint(bizModelBean, cellInfo.getAreaSetting()).p2);
                }
                // 非列表模式按透视表处理
                if (!cellInfo.getAreaSetting().isRelationListMode()) {
                    // Pivot mode is set again by each cell of the area, but the value never
                    // changes.
                    linkParam.setPivotTable(true);
                }
                // A copy, so adding merge-offset dims and default values leaves the cell's own map
                // untouched.
                Map<String, Object> rcMap = new LinkedHashMap<>(cellInfo.getRCFieldMemMap());
                if (bizModelBean.isExtMultiModel()) {
                    // 获取当前度量字段需要合并需要传递的维度数据
                    addMergeOffsetDimInfo(cellInfo, rcMap);
                }
                // Fields with a null row or column member take the model's default value.
                addDefaultValues(rcMap, allFieldDefVals);
                linkParam.getMeasureList().add(getMeasure(cellInfo.getVal(), fieldNum, rcMap));
                return null;
            }
            return ResManager.loadKDString("追溯数存在无权的数据，请重新选择。", "ReportTraceHelper_3", "epm-emr-formplugin");
        }
        return ResManager.loadKDString("关系模型“%1$s”字段编码“%2$s”不存在，请重新选择。", "ReportTraceHelper_4", "epm-emr-formplugin", cellInfo.getAreaSetting().getBizModelNum(), fieldNum);
    }

    /** 从视角上获取需要的追溯字段的信息
     **/
    public static void addFieldFilterFromView(DataTraceLinkParams linkParam, CellInfo cellInfo
            , Map<String, Object> allFieldDefVals) {
        // 非编辑区域只处理单值条件
        boolean isEdit = DataAreaUsageEnum.EDIT == cellInfo.getAreaSetting().getUsage();
        cellInfo.getAreaSetting().getAreaViewpointmembentry().forEach(v -> {
            if (v.getMember() == null) {

                FieldScope fieldScope = v.getFieldScope();
                boolean isSum = null != fieldScope ? fieldScope.isSum() : false;
                if (!isSum) {
                    Object val = CondFilterHelper.getSingleValue(fieldScope);
                    // 检查是否为单值（含空值条件）
                    boolean isSingleVal = val != null || CondFilterHelper.isNullValue(fieldScope);
                    if (!isEdit && !isSingleVal) {
                        return;
                    }
                    DataTraceDimensionInfo dimensionInfo = new DataTraceDimensionInfo(v.getNumber(), allFieldDefVals.get(v.getNumber()), true);
                    //视角上条件如为单值直接传递条件
                    if (isSingleVal && null != fieldScope) {
                        dimensionInfo.setFieldScope(fieldScope);
                        dimensionInfo.setFieldValue(null);
                    }
                    linkParam.getDataTraceDimensionInfos().add(dimensionInfo);
                } else {
                    DataTraceDimensionInfo info = new DataTraceDimensionInfo(v.getNumber(), null, true);
                    info.setFieldScope(fieldScope);
                    linkParam.getDataTraceDimensionInfos().add(info);
                }
            }
        });

    }

    /**
     * Replaces null values with the matching default; a key without a default stays null.
     */
    private static void addDefaultValues(Map<String, Object> rcMap, Map<String, Object> allFieldDefVals) {
        // Putting an existing key into a LinkedHashMap in insertion order is not a structural
        // change, so the map can be updated during forEach.
        rcMap.forEach((k, v) -> {
            // 缺省字段用默认值去赋值
            if (v == null) {
                rcMap.put(k, allFieldDefVals.get(k));
            }
        });

    }

    /**
     * Builds a measure from the cell value; the map passed in becomes the measure's common
     * members, without the measure field itself.
     */
    private static DataTraceLinkParams.Measure getMeasure(Object val, String fieldNum, Map<String, Object> rcMap) {
        DataTraceLinkParams.Measure measure = new DataTraceLinkParams.Measure();
        measure.setMeasureValue(val);
        measure.setMeasureNumber(fieldNum);
        // The field's own entry is taken out; if it is a FieldScope, that scope becomes the
        // measure's filter. With a null fieldNum, as in the multidimensional path, nothing is
        // removed unless the map has a null key.
        Object obj = rcMap.remove(fieldNum);
        if (obj instanceof FieldScope) {
            measure.setFieldScope((FieldScope) obj);
        }
        // The map is stored as is, so later changes by the caller would show in the measure.
        measure.setCommonMemberMap(rcMap);
        return measure;
    }

    /**
     * Returns the area's link parameters, creating and registering them on first use so every cell
     * of that area shares one instance.
     */
    private static DataTraceLinkParams getDataTraceLinkParam(CellInfo cellInfo, Map<String, DataTraceLinkParams> linkParamMap) {
        DataTraceLinkParams linkParam = linkParamMap.get(cellInfo.getAreaId());
        ReportContext context = cellInfo.getContext();
        if (linkParam == null) {
            linkParam = new DataTraceLinkParams();
            // 选择范围也需要给出
            if (cellInfo.isAnalytics()) {
                // Ad hoc analysis cells get a fixed tab name instead of sheet and range.
                linkParam.setTabName(ResManager.loadKDString("即席分析", "SpreadAreaHelper_3", "epm-emr-formplugin"));
            } else {
                // For example, sheet "Sheet1" with range "A1:D10" gives the tab name "Sheet1
                // A1:D10".
                linkParam.setTabName(String.join(" ", cellInfo.getContext().getSheetName(), cellInfo.getAreaSetting().getAreaRange()));
            }
            linkParam.setBizModelId(context.getBizModelId());
            linkParam.setMeasureList(new ArrayList(16));
            linkParam.setDataTraceDimensionInfos(new ArrayList(16));
            linkParamMap.put(cellInfo.getAreaId(), linkParam);
        }
        return linkParam;
    }

    /**
     * Adds a multidimensional cell's measure to its area; dimensions outside the view and page go
     * into the measure's common member map as member numbers.
     */
    public static void collectMDLinkParams(CellInfo cellInfo, Map<String, DataTraceLinkParams> linkParamMap) {
        //  相同区域下的度量字段信息共同放置到此参数下
        DataTraceLinkParams linkParam = getDataTraceLinkParam(cellInfo, linkParamMap);
        // True when an earlier cell of the same area already added a measure and so has already
        // added the view and page dimension info.
        boolean isExit = CollectionUtils.isNotEmpty(linkParam.getMeasureList());
        Map<String, Object> rcDimMemMap = new HashMap<>(16);
        // The currency dimension uses the original member number only when the main dimension is
        // not a viewpoint dimension.
        boolean isNeedDC = !cellInfo.getVpDims().contains(cellInfo.getContext().getMainDimNum());
        for (Map.Entry<String, SimpleDimMember> entry : cellInfo.exchangeDimMem().entrySet()) {
            String k = entry.getKey();
            SimpleDimMember v = entry.getValue();
            boolean isLock;
            // Such dims are sent per measure, because they can differ between cells of one area.
            if (!(isLock = cellInfo.getViewDims().contains(k)) && !cellInfo.getPageDims().contains(k)) {// 非视图上面的维度，作为默认值从公共参数中传递
                rcDimMemMap.put(k, v.getNumber());
                continue;
            }
            //存在一个度量，默认视角、页面维度无需添加
            if (isExit) continue;
            addDataTraceDimensionInfo(cellInfo, linkParam, k, v, isLock, isNeedDC);
        }
        // 合并抵消时补充需要的维度信息
        addMergeOffsetDimInfo(cellInfo, rcDimMemMap);
        // 添加度量字段信息
        linkParam.getMeasureList().add(getMeasure(cellInfo.getVal(), null, rcDimMemMap));
    }

    private static void addDataTraceDimensionInfo(CellInfo cellInfo, DataTraceLinkParams linkParam, String k, SimpleDimMember v, boolean isLock, boolean isNeedDC) {
        // Stores the member id resolved through view and number, and the raw key as the field
        // number.
        addDimensionInfo(linkParam, isLock, k, v.getDimNum(), getPageViewMemberId(v, cellInfo, isNeedDC));
    }

    /**
     * Only for merge-offset contexts that have an area context: adds a from-entity entry for each
     * needed dim, then the route dimension.
     */
    private static void addMergeOffsetDimInfo(CellInfo cellInfo, Map<String, Object> rcDimMemMap) {
        if (cellInfo.getContext().getAreaContext() != null && cellInfo.getContext().isMergeOffset()) {
            cellInfo.getContext().getAreaContext().getNeedFromDims().forEach(dim ->
                    addFromEntityDimensionInfo(cellInfo, rcDimMemMap, dim));
            addRouteDimensionInfo(cellInfo, rcDimMemMap);
        }
    }

    private static void addFromEntityDimensionInfo(CellInfo cellInfo, Map<String, Object> rcDimMemMap, String dimNum) {
        if (cellInfo.getContext().getAreaContext() != null) {
            // Dims with no from-entity mapping add nothing.
            String fromDim = cellInfo.getContext().getAreaContext().getEntityToFromEntityMap().get(dimNum);
            if (StringUtils.isNotBlank(fromDim)) {
                // The key and the value are both the from-dimension number; no member is resolved
                // here.
                rcDimMemMap.put(fromDim, fromDim);
            }
        }
    }

    private static void addRouteDimensionInfo(CellInfo cellInfo, Map<String, Object> rcDimMemMap) {
        // Route dimension set to the route root node for the main dimension; this replaces any
        // route member already in the map.
        rcDimMemMap.put(DimMemberConstant.R_DIM, DimMemberTranUtils.getRootNodeForRoute(cellInfo.getContext().getMainDimNum(), cellInfo.getModelId(), cellInfo.getContext().getBizModelId()));
    }

    /**
     * Appends one dimension info with the resolved member id; no check is made for duplicates, so
     * callers must add each dimension only once per area.
     */
    private static void addDimensionInfo(DataTraceLinkParams linkParam, boolean isLock, String fieldNum, String dimNum, long memId) {
        DataTraceDimensionInfo dimensionInfo = new DataTraceDimensionInfo();
        dimensionInfo.setMemberId(memId);
        dimensionInfo.setFieldNum(fieldNum);
        dimensionInfo.setDimNum(dimNum);
        dimensionInfo.setLock(isLock);
        linkParam.getDataTraceDimensionInfos().add(dimensionInfo);
    }

    // 获取页面/视图维度成员的id，币别维度（需要时）和过程维度取原编码
    private static long getPageViewMemberId(SimpleDimMember sdm, CellInfo cellInfo, boolean isNeedDC) {
        // 维度值
        String number = sdm.getNumber();
        // The process dimension always uses the original number, the currency dimension only when
        // isNeedDC is true, and either falls back to the normal number when the original is blank.
        if ((isNeedDC && StringUtils.equals(sdm.getDimNum(), cellInfo.getContext().getCurrencyDim()))
                || StringUtils.equals(sdm.getDimNum(), cellInfo.getContext().getProcessDim())) {
            number = StringUtils.isNotBlank(sdm.getOriNum()) ? sdm.getOriNum() : sdm.getNumber();
        }
        MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(cellInfo.getModelId(), sdm.getDimNum(), sdm.getViewNum(), number);
        // Returns 0 when no member with that number is found in the model, dimension and view.
        long id = 0L;
        if (memberBean != null) {
            id = memberBean.getId();
        }
        return id;
    }
}
