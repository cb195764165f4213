/*
 * Opens a data-query analytics report for a clicked spreadsheet cell and prefills it with the
 * dimension members that define that cell. linkageQuery builds the show parameter, and
 * getDataQueryParams packs the model ids and a field map. getAnalysisSelectedItems picks one of
 * two builders by model kind. Each builder first seeds a map keyed by business-model dimension id
 * with the page-level selections, then overwrites entries with members read from the cell's row
 * and column headers. toSelectedMember turns a header member into a default member with a range
 * scope, and returns null when the member cannot be resolved.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 多维模型联查工具类
 */
public class SpreadLinkageQueryHelper {
    /**
     * Shared logger for the query-parameter trace and for failed member or view lookups in
     * toSelectedMember.
     */
    private static final Log log = LogFactory.getLog(SpreadLinkageQueryHelper.class);

    /**
     * 多维模型联查
     *
     * @param plugin
     * @param spreadInput
     * @param cellInfo
     */
    public static void linkageQuery(AbstractFormPlugin plugin, TableInput spreadInput, CellInfo cellInfo) {
        // A null cell does nothing, so no form is opened.
        if (cellInfo != null) {
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("emr_dataqueryanalytics");
            // The open style is set from the current view and its app id, and the parent page id
            // below ties the report to this page.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
            showParameter.setParentPageId(plugin.getView().getPageId());

            // The form is shown only when both the cell's model id and its context's
            // business-model id are set, otherwise the prepared parameter is dropped without
            // notice. If getDataQueryParams throws KDBizException for a cell outside the headers,
            // no form opens.
            if (IDUtils.isNotNull(cellInfo.getModelId()) && IDUtils.isNotNull(cellInfo.getContext().getBizModelId())) {
                FormHelper.createCustomParam(showParameter, getDataQueryParams(spreadInput, cellInfo));
                plugin.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取切换点后单元格及维度组合并返回联查后的数据查询面板传入参数
     *
     * @param spreadInput
     * @param cellInfo
     * @return
     */
    private static DataQueryParamsInput getDataQueryParams(TableInput spreadInput, CellInfo cellInfo) {

        // The parameters carry the model id and business-model id taken from the cell, plus the
        // field map built below.
        EmrDataQueryParams params = new EmrDataQueryParams();
        params.setModelId(cellInfo.getModelId());
        params.setBizModelId(cellInfo.getContext().getBizModelId());
        // 根据界面参数、单元格位置找到联查数据集合
        params.setFieldMap(getAnalysisSelectedItems(spreadInput, cellInfo));

        // Logs both the object's toString and its JSON form.
        log.info("SpreadLinkageQueryHelper#getDataQueryParams :"+params + " params：" + JSONUtils.toJson(params));

        // The filter scheme is the default scheme of the same form id that linkageQuery opens.
        return new DataQueryParamsInput(params, FilterSchemeHelper.getDefaultAndResetScheme("emr_dataqueryanalytics"));
    }

    /**
     * 获取联查维度组合值
     *
     * @param spreadInput 智能表格所有输入
     * @param cellInfo    当前单元格信息
     * @return
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItems(TableInput spreadInput, CellInfo cellInfo) {
        // Relation and extended multi models take page selections from RelationModelParam and
        // widen scope only for dynamic-calc dimensions. Other models take them from
        // MuiltModelParam and always allow scope widening.
        if (spreadInput.getRunningParam().getBizModelBean().isRelationModelOrExtMultiModel()) {
            return getAnalysisSelectedItemsByRealation(spreadInput, cellInfo);
        }
        return getAnalysisSelectedItemsByMutil(spreadInput, cellInfo);
    }

    /**
     * 普通模型后主体区域联查数据查询组合参数
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItemsByMutil(TableInput spreadInput, CellInfo cellInfo) {
        // 设置页面选择值
        Map<Long, AnalysisSelectedItem> fieldMap = createCommonMemberMapByMutil(spreadInput);

        // Looks up the header objects at the clicked column and row. If either is missing, the
        // cell is not a valid dimension combination and the else branch throws.
        HeadObject colHeadObject = spreadInput.getSheet().getColHeader().get(cellInfo.getC(), false);
        HeadObject rowHeadObject = spreadInput.getSheet().getRowHeader().get(cellInfo.getR(), false);
        if (colHeadObject != null && rowHeadObject != null) {
            BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
            // Sized for both header maps. Because the column map is added second, a dimension
            // number present in both resolves to the column member; for example, row Account=A1
            // and column Account=A2 give A2.
            Map<String, IHeadVo> allMemberMap = new LinkedHashMap<>(rowHeadObject.getAllMemberMap().size() + colHeadObject.getAllMemberMap().size());
            // 先放行维度，再放列维维度，当普通模型与联查模型维度相同时列维度优先
            allMemberMap.putAll(rowHeadObject.getAllMemberMap());
            allMemberMap.putAll(colHeadObject.getAllMemberMap());
            for(Map.Entry<String, IHeadVo> entry : allMemberMap.entrySet()) {
                // Header keys that are not dimensions of the business model are skipped, so any
                // page value already stored for other dimensions stays.
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
                if (bizModelDim == null) {
                    continue;
                }
                MutilHeadVo mutilHeadVo = null;
                // A relation header contributes only its wrapped dimension member. A relation
                // header without one, or any other IHeadVo type, leaves mutilHeadVo null and the
                // entry is ignored.
                if (entry.getValue() instanceof RelationHeadVo) {
                    RelationHeadVo relationHeadVo = (RelationHeadVo) entry.getValue();
                    if (relationHeadVo.getDimMember() != null) {
                        mutilHeadVo = relationHeadVo.getDimMember();
                    }
                } else if (entry.getValue() instanceof MutilHeadVo) {
                    mutilHeadVo = (MutilHeadVo) entry.getValue();
                }
                if (mutilHeadVo != null && StringUtils.isNotEmpty(mutilHeadVo.getNumber())) {
                    // Always passes true here, so a non-leaf member stored as dynamic calc is
                    // widened to ALL_DETAIL scope.
                    EmrDefaultDimMember defaultDimMember = toSelectedMember(spreadInput.getRunningParam().getModelId(), bizModelDim.getDimensionBean(), mutilHeadVo, true);
                    if (defaultDimMember != null) {
                        // Replaces any page selection for this dimension with exactly one member
                        // taken from the header.
                        fieldMap.put(bizModelDim.getId(), new AnalysisSelectedItem(Collections.singletonList(defaultDimMember)));

                    }
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        return fieldMap;
    }

    /**
     * 给界面上选择值初始化，页面公共维度值
     *
     * @return
     */
    protected static Map<Long, AnalysisSelectedItem> createCommonMemberMapByMutil(TableInput spreadInput) {
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        // Keyed by business-model dimension id, sized to the model's dimension count.
        Map<Long, AnalysisSelectedItem> commonMemberMap = new LinkedHashMap<>(bizModelBean.getBizModelDimCollection().size());
        // Page-map keys are resolved as business-model dimension ids. Entries for dimensions not
        // in the model are dropped, and each member list is passed on unchanged, even when it is
        // empty.
        Map<Long, List<EmrDefaultDimMember>> pageMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getMuiltModelParam().getPageMap();
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : pageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            if (bizModelDim != null) {
                commonMemberMap.put(bizModelDim.getId(), new AnalysisSelectedItem(entry.getValue()));
            }
        }
        return commonMemberMap;
    }

    /**
     * 关联模型/集成多维主体区域联查数据查询组合参数
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItemsByRealation(TableInput spreadInput, CellInfo cellInfo) {
        // 设置页面选择值
        Map<Long, AnalysisSelectedItem> fieldMap = createCommonMemberMapByPage(spreadInput);

        HeadObject colHeadObject = spreadInput.getSheet().getColHeader().get(cellInfo.getC(), false);
        HeadObject rowHeadObject = spreadInput.getSheet().getRowHeader().get(cellInfo.getR(), false);
        if (colHeadObject != null && rowHeadObject != null) {
            BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
            Map<String, IHeadVo> allMemberMap = new LinkedHashMap<>(rowHeadObject.getAllMemberMap().size() + colHeadObject.getAllMemberMap().size());
            // 先放行维度，再放列维维度，当关联表主体与页面维度相同时行维度优先
            allMemberMap.putAll(rowHeadObject.getAllMemberMap());
            allMemberMap.putAll(colHeadObject.getAllMemberMap());
            for(Map.Entry<String, IHeadVo> entry : allMemberMap.entrySet()) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
                if (bizModelDim == null) {
                    continue;
                }
                // Only relation headers with a dimension member contribute here. Plain MutilHeadVo
                // headers are ignored, so the page value for that dimension stays.
                if(entry.getValue() instanceof RelationHeadVo) {
                    RelationHeadVo relationHeadVo = (RelationHeadVo) entry.getValue();
                    // Scope widening is allowed only when the dimension's business-model storage
                    // type is DYNAMIC_CALC.
                    Boolean isDynamicCalc = bizModelDim.getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC ? true : false;
                    if (relationHeadVo.getDimMember() != null && StringUtils.isNotEmpty(relationHeadVo.getDimMember().getNumber())) {
                        EmrDefaultDimMember defaultDimMember = toSelectedMember(spreadInput.getRunningParam().getModelId(), bizModelDim.getDimensionBean(), relationHeadVo.getDimMember(), isDynamicCalc);
                        if (defaultDimMember != null) {
                            // Overwrites the page or hidden selection for this dimension with the
                            // single header member.
                            fieldMap.put(bizModelDim.getId(), new AnalysisSelectedItem(Collections.singletonList(defaultDimMember)));
                        }
                    }
                }

            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。", "SpreadAreaHelper_1", "epm-emr-formplugin"));
        }
        return fieldMap;
    }

    /**
     * 给界面上选择值初始化，页面公共维度值
     *
     * @return
     */
    protected static Map<Long, AnalysisSelectedItem> createCommonMemberMapByPage(TableInput spreadInput) {
        BizModelBean bizModelBean = spreadInput.getRunningParam().getBizModelBean();
        Map<Long, AnalysisSelectedItem> commonMemberMap = new LinkedHashMap<>(bizModelBean.getBizModelDimCollection().size());

        // Visible page selections and hidden ones are merged, and a hidden entry replaces a
        // visible one with the same dimension id.
        Map<Long, RelationModelParam.SelectedItem> pageMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap = spreadInput.getRunningParam().getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam().getHideMap();
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new LinkedHashMap<>(pageMap.size() + hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            // An entry is kept only when its dimension exists in the model, has a dimension bean
            // and has at least one member.
            if (bizModelDim != null && bizModelDim.getDimensionBean() != null
                    && entry.getValue().getMembers().size() > 0) {
                commonMemberMap.put(bizModelDim.getId(), new AnalysisSelectedItem(entry.getValue().getMembers()));
            }
        }
        return commonMemberMap;
    }


    /**
     * 组合默认成员
     *
     * @param modelId
     * @param dimensionBean
     * @param mutilHeadVo
     * @param isDynamicCalc
     * @return
     */
    protected static EmrDefaultDimMember toSelectedMember(Long modelId, DimensionBean dimensionBean, MutilHeadVo mutilHeadVo, boolean isDynamicCalc) {
        EmrDefaultDimMember member = null;
        // Returns null when there is no dimension bean or header, or when the header id is not a
        // valid long according to LongUtil.
        if (dimensionBean == null || mutilHeadVo == null || !LongUtil.isvalidLong(mutilHeadVo.getId())) {
            return member;
        }
        ViewBean viewBean = null;
        MemberBean mb = null;
        try {
            // If the member is not found, the call on it throws and is caught, so mb stays null
            // and null is returned. If only the view lookup fails, the member is still built with
            // an empty view number.
            mb = EpbsThreadCache.findMemberBeanById(modelId, dimensionBean.getNumber(), mutilHeadVo.getId());
            viewBean = EpbsModelCacheHelper.get(modelId).getViewById(mb.getViewId());
        } catch (Exception ex) {
            log.error("not find viewBean", ex);
        }
        if (mb != null) {
            // Scope defaults to ONLY. It becomes ALL_DETAIL only when isDynamicCalc is true and
            // the member is a non-leaf with DYNAMIC_CALC storage; a leaf member stays ONLY even in
            // a dynamic-calc dimension.
            int scope = RangeEnum.ONLY.getIndex();
            if (isDynamicCalc) {
                if (!mb.isLeaf() && MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(mb.getStorageType())) {
                    scope = RangeEnum.ALL_DETAIL.getIndex();
                }
            }
            // A missing view or parent gives an empty string for its number.
            member = new EmrDefaultDimMember(mb.getId(), mb.getNameString(), mb.getNumber(), scope, mb.getViewId(),
                    (viewBean == null) ? "" : viewBean.getNumber(), (mb.getParent() == null) ? "" : mb.getParent().getNumber());
        }
        return member;
    }
}
