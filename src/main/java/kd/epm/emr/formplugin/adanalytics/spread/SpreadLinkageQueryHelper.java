/*
 * When the user picks a cell in the analysis spread, this opens the data query analytics form in a
 * new main tab, preset with the dimension members that define that cell. linkageQuery finds the
 * cell and hands off to getDataQueryParams. That method wraps the model ids and a field map, keyed
 * by dimension id, with a filter scheme. getAnalysisSelectedItems builds the map on the relational
 * or the multi-dimensional path, depending on the service. Each path first fills the map with the
 * common members from the right-area parameters, then overlays one member per dimension taken from
 * the row and column header objects at the cell. toSelectedMember turns each header member into an
 * EmrDefaultDimMember.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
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

public class SpreadLinkageQueryHelper {
    private static final Log log = LogFactory.getLog(SpreadLinkageQueryHelper.class);

    /**
     * Uses only the selection's start row and column, so a multi-cell selection queries its
     * top-left cell. Nothing opens when there is no selection, or when the cell lacks a model id
     * or a business model id.
     */
    public static void linkageQuery(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
        SpreadSelector spreadSelector = plugin.getSpreadSelector();
        if (spreadSelector == null) {
            return;
        }
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("emr_dataqueryanalytics");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, plugin.getView(),
                plugin.getView().getFormShowParameter().getAppId());
        param.setParentPageId(plugin.getView().getPageId() );

        CellInfo cellInfo = plugin.getCellInfo(spreadInput, spreadSelector.getStartRow(),
                spreadSelector.getStartCol());
        // Either id failing IDUtils.isNotNull ends the call here, so showForm is never reached and
        // the prepared parameter is discarded.
        if (!IDUtils.isNotNull(cellInfo.getModelId())
                || !IDUtils.isNotNull(cellInfo.getContext().getBizModelId())) {
            return;
        }
        // The query parameters must be attached as custom parameters before showForm, because the
        // form is opened from this same parameter object.
        FormHelper.createCustomParam(param, getDataQueryParams(spreadInput, cellInfo));
        plugin.getView().showForm(param);
    }


    /**
     * Combines the cell's model id, its business model id and the field map into
     * EmrDataQueryParams. These are paired with the filter scheme that FilterSchemeHelper returns
     * for the same form id.
     */
    private static DataQueryParamsInput getDataQueryParams(SpreadInput spreadInput,
            CellInfo cellInfo) {
        EmrDataQueryParams queryParams = new EmrDataQueryParams();
        queryParams.setModelId(cellInfo.getModelId());
        queryParams.setBizModelId(cellInfo.getContext().getBizModelId());
        Map<Long, AnalysisSelectedItem> fieldMap = getAnalysisSelectedItems(spreadInput, cellInfo);
        queryParams.setFieldMap(fieldMap);
        log.info("SpreadLinkageQueryHelper#getDataQueryParams :" + queryParams + " params："
                + JSONUtils.toJson(queryParams));
        return new DataQueryParamsInput(queryParams,
                FilterSchemeHelper.getDefaultAndResetScheme("emr_dataqueryanalytics"));
    }

    /**
     * The relational flag on the service chooses the path; both paths return a map of dimension id
     * to selected members.
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItems(
            SpreadInput spreadInput, CellInfo cellInfo) {
        if (spreadInput.getService().isRelation()) {
            return getAnalysisSelectedItemsByRealation(spreadInput, cellInfo);
        } else {
            return getAnalysisSelectedItemsByMutil(spreadInput, cellInfo);
        }
    }

    /**
     * The result starts as the page members and is then overridden per dimension by the cell's
     * header members. For example, page Entity -> [E1, E2] plus a row header member E1 on Entity
     * gives Entity -> [E1].
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItemsByMutil(
            SpreadInput spreadInput, CellInfo cellInfo) {
        Map<Long, AnalysisSelectedItem> fieldMap = createCommonMemberMapByMutil(spreadInput);

        HeadObject colObj = spreadInput.getSheet().getColHeader().get(cellInfo.getC(), false);
        HeadObject rowObj = spreadInput.getSheet().getRowHeader().get(cellInfo.getR(), false);
        // A null from either header lookup means the cell is not on a dimension combination, so
        // the user gets an error instead of a query.
        if (colObj == null || rowObj == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。",
                    "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }

        BizModelBean bizModelBean = spreadInput.getService().getBizModelBean();
        // Row members go in first and column members second, so if both axes carry the same
        // dimension number, the column's member wins.
        Map<String, IHeadVo> allMemberMap = new LinkedHashMap(
                rowObj.getAllMemberMap().size() + colObj.getAllMemberMap().size());
        allMemberMap.putAll(rowObj.getAllMemberMap());
        allMemberMap.putAll(colObj.getAllMemberMap());
        for (Map.Entry<String, IHeadVo> entryMem : allMemberMap.entrySet()) {
            IBizModelDim dim = bizModelBean.getBizModelDim(entryMem.getKey());
            // Keys that are not dimensions of the business model, values of another head type, and
            // members with an empty number are skipped. Those dimensions keep whatever common
            // members they already had.
            if (dim == null || !(entryMem.getValue() instanceof MutilHeadVo)) {
                continue;
            }
            MutilHeadVo mem = (MutilHeadVo) entryMem.getValue();
            if (!StringUtils.isNotEmpty(mem.getNumber())) {
                continue;
            }
            EmrDefaultDimMember dimMember = toSelectedMember(spreadInput.getService().getModelId(),
                    dim.getDimensionBean(), mem);
            // A null result (invalid id or failed lookup) leaves any common entry for that
            // dimension untouched rather than removing it.
            if (dimMember != null) {
                fieldMap.put(dim.getId(),
                        new AnalysisSelectedItem(Collections.singletonList(dimMember)));
            }
        }
        return fieldMap;
    }

    /**
     * Builds the starting map for the multi-dimensional path from the page map. Each page key is
     * resolved through getBizModelDimCollection, and the id of the first business model dimension
     * returned becomes the map key. Keys that resolve to no dimension, or whose member list is
     * empty, are left out.
     */
    protected static Map<Long, AnalysisSelectedItem> createCommonMemberMapByMutil(
            SpreadInput spreadInput) {
        BizModelBean bizModelBean = spreadInput.getService().getBizModelBean();
        Map<Long, AnalysisSelectedItem> commonMemberMap = new LinkedHashMap<>(
                bizModelBean.getBizModelDimCollection().size());

        Map<Long, List<EmrDefaultDimMember>> pageMap = spreadInput.getService().getParam()
                .getRightAreaDto().getMuiltModelParam().getPageMap();
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : pageMap.entrySet()) {
            List<IBizModelDim> bizModelDims = bizModelBean
                    .getBizModelDimCollection(entry.getKey().longValue());
            if (bizModelDims.size() > 0 && entry.getValue().size() > 0) {
                commonMemberMap.put(bizModelDims.get(0).getId(),
                        new AnalysisSelectedItem(entry.getValue()));
            }
        }
        return commonMemberMap;
    }

    /**
     * Same overlay as the multi-dimensional path, but it accepts RelationHeadVo values and reads
     * their wrapped dimension member. Entries whose wrapped member is null or has an empty number
     * are skipped.
     */
    protected static Map<Long, AnalysisSelectedItem> getAnalysisSelectedItemsByRealation(
            SpreadInput spreadInput, CellInfo cellInfo) {
        Map<Long, AnalysisSelectedItem> fieldMap = createCommonMemberMapByPage(spreadInput);

        HeadObject colObj = spreadInput.getSheet().getColHeader().get(cellInfo.getC(), false);
        HeadObject rowObj = spreadInput.getSheet().getRowHeader().get(cellInfo.getR(), false);
        if (colObj == null || rowObj == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的维度组合单元格。",
                    "SpreadAreaHelper_1", "epm-emr-formplugin", new Object[0]));
        }

        BizModelBean bizModelBean = spreadInput.getService().getBizModelBean();
        Map<String, IHeadVo> allMemberMap = new LinkedHashMap(
                rowObj.getAllMemberMap().size() + colObj.getAllMemberMap().size());
        allMemberMap.putAll(rowObj.getAllMemberMap());
        allMemberMap.putAll(colObj.getAllMemberMap());
        for (Map.Entry<String, IHeadVo> entryMem : allMemberMap.entrySet()) {
            IBizModelDim dim = bizModelBean.getBizModelDim(entryMem.getKey());
            if (dim == null || !(entryMem.getValue() instanceof RelationHeadVo)) {
                continue;
            }
            RelationHeadVo mem = (RelationHeadVo) entryMem.getValue();
            if (mem.getDimMember() != null && StringUtils.isNotEmpty(mem.getDimMember().getNumber())) {
                EmrDefaultDimMember dimMember = toSelectedMember(
                        spreadInput.getService().getModelId(), dim.getDimensionBean(),
                        mem.getDimMember());
                if (dimMember != null) {
                    fieldMap.put(dim.getId(),
                            new AnalysisSelectedItem(Collections.singletonList(dimMember)));
                }
            }
        }
        return fieldMap;
    }

    /**
     * Builds the starting map for the relational path from both the page and the hidden
     * selections. A dimension is kept only when it exists in the business model, has a
     * DimensionBean and has at least one member.
     */
    protected static Map<Long, AnalysisSelectedItem> createCommonMemberMapByPage(
            SpreadInput spreadInput) {
        BizModelBean bizModelBean = spreadInput.getService().getBizModelBean();
        Map<Long, AnalysisSelectedItem> commonMemberMap = new LinkedHashMap(
                bizModelBean.getBizModelDimCollection().size());

        Map<Long, RelationModelParam.SelectedItem> pageMap = spreadInput.getService().getParam().getRightAreaDto()
                .getRelationModelParam().getPageMap();
        Map<Long, RelationModelParam.SelectedItem> hideMap = spreadInput.getService().getParam().getRightAreaDto()
                .getRelationModelParam().getHideMap();
        // Hidden entries are added after page entries, so for a key present in both, the hidden
        // selection replaces the page one.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new LinkedHashMap(pageMap.size() + hideMap.size());
        allPageMap.putAll(pageMap);
        allPageMap.putAll(hideMap);

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim dim = bizModelBean.getBizModelDim(entry.getKey().longValue());
            if (dim != null && dim.getDimensionBean() != null
                    && entry.getValue().getMembers().size() > 0) {
                commonMemberMap.put(dim.getId(),
                        new AnalysisSelectedItem(entry.getValue().getMembers()));
            }
        }

        return commonMemberMap;
    }

    /**
     * Returns null for a missing dimension or member, or for an id LongUtil rejects. The member is
     * looked up in the thread cache by model id, dimension number and member id, then its view by
     * view id. Any exception is logged and swallowed. A failed member lookup yields null, while a
     * failed view lookup still builds the member with an empty view number. Leaf members get the
     * ONLY range and other members ALL_DETAIL. A member without a parent gets an empty parent
     * number.
     */
    protected static EmrDefaultDimMember toSelectedMember(Long modelId, DimensionBean dim,
            MutilHeadVo mem) {
        EmrDefaultDimMember member = null;
        if (dim == null || mem == null || !LongUtil.isvalidLong(mem.getId())) {
            return member;
        }
        MemberBean mb = null;
        ViewBean viewBean = null;
        try {
            mb = EpbsThreadCache.findMemberBeanById(modelId, dim.getNumber(), mem.getId());
            viewBean = EpbsModelCacheHelper.get(modelId).getViewById(mb.getViewId());
        } catch (Exception ex) {
            //维度成员已经删除
            log.error("not find viewBean", ex);
        }
        if (mb != null) {
            member = new EmrDefaultDimMember(mb.getId(), mb.getNameString(), mb.getNumber(),
                    mb.isLeaf() ? RangeEnum.ONLY.getIndex() : RangeEnum.ALL_DETAIL.getIndex(),
                    mb.getViewId(), viewBean == null ? "" : viewBean.getNumber(),
                    mb.getParent() == null ? "" : mb.getParent().getNumber());
        }
        return member;
    }
}
