/*
 * Checks a selected report-template cell and, if it sits in a supported data area, gathers its
 * dimension members into an EmrIndexInfoBean. It then serializes the bean to JSON and opens the
 * emr_index_info form modally to define an index. showCellInfo builds a CellInfo for the cell and
 * rejects three cases: cells with no area setting, relation cells not in list mode, and
 * non-relation float cells. It then collects viewpoint members, the relation field scope, page
 * dimensions and row/column members, resolving each member through EpbsThreadCache. showView opens
 * the form with the model id and the JSON as custom parameters, and registers a close callback on
 * the given plugin under callbackCall.
 */
package kd.epm.emr.formplugin.index;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.formplugin.index.bean.EmrIndexInfoBean;
import kd.epm.emr.formplugin.index.bean.EmrIndexMemberScopeBean;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;

import org.apache.commons.collections.map.HashedMap;

public class EmrIndexTemplateHelper {
    protected final static Log log = LogFactory.getLog(EmrIndexTemplateHelper.class);

    /**
     * 根据选中单元格收集维度成员信息并打开指标定义页面
     */
    public static <T extends TemplateInfo> void showCellInfo(IFormView view, IFormPlugin plugin, int selectorStartRow, int selectorStartCol, ISheetManager sheetManager,long modelId,Long bizDomainId, ITemplateModel<T> templateModet, String callbackCall) {

        // CellInfo resolves the area setting, the relation and float flags and the row/column
        // members for the cell at this row and column. The ReportContext carries modelId and
        // bizDomainId, so the later member lookups use the same model.
        CellInfo cellInfo = new CellInfo(selectorStartRow, selectorStartCol, sheetManager, new ReportContext(modelId, bizDomainId), false);
        // A null area setting gets the same data-area tip as the final else branch, and nothing is
        // collected.
        if (cellInfo.getAreaSetting() == null) {
            view.showTipNotification(ResManager.loadKDString("请选择数据区域内单元格。", "EmrIndexTemplateHelper_4", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // Relation areas are accepted only in list mode; any other relation layout gets the
        // pivot-mode tip and stops here.
        if (cellInfo.isRelation() && !cellInfo.getAreaSetting().isRelationListMode()) {
            log.info("AbstractTemplateProcessPlugin-report-showCellInfo is [insight-TS]!");
            view.showTipNotification(ResManager.loadKDString("透视模式不支持生成报表指标。", "EmrIndexTemplateHelper_5", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        // Float areas are rejected only when the cell is not relation, so a relation float cell
        // passes on to the relation branch.
        if (!cellInfo.isRelation() && cellInfo.isFloat()) {
            log.info("AbstractTemplateProcessPlugin-report-showCellInfo is duowei [Float-FD]!");
            view.showTipNotification(ResManager.loadKDString("浮动区域不支持生成报表指标，请检查。", "EmrIndexTemplateHelper_6", "epm-epbs-formplugin", new Object[0]));
            return;
        }

        // Only multidimensional or relation cells reach index definition; every other cell falls
        // to the else branch with the data-area tip.
        if (cellInfo.isMDCell() || cellInfo.isRelation()) {
            // The point is built column first, so row 3, column 5 gives new Point(5, 3); its
            // string form is stored as the bean's point.
            String point = new Point<>(selectorStartCol, selectorStartRow).toString();
            long bizModelId = cellInfo.getContext().getBizModelId();


            List<IViewPointDimensionEntry> viewpointmembentry = cellInfo.getAreaSetting().getAreaViewpointmembentry();
            // Keyed by dimension number, so if a dimension appears twice in the viewpoint entries,
            // only the last member is kept. This raw map is what is serialized as the viewpoint
            // members.
            HashedMap map = new HashedMap(16);
            if (CollectionUtils.isNotEmpty(viewpointmembentry)) {
                for (IViewPointDimensionEntry iViewPointDimensionEntry : viewpointmembentry) {
                    IDimensionMember member = iViewPointDimensionEntry.getMember();
                    IDimension dimension = iViewPointDimensionEntry.getDimension();
                    //此时维度可能为空
                    if (dimension == null) {
                        continue;
                    }
                    // The member is looked up by model, dimension number, view number and member
                    // number. The stored number and id come from the resolved MemberBean, not from
                    // the entry.
                    MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId, dimension.getNumber(), member.getViewNumber(), member.getNumber());
                    String number = mb.getNumber();
                    EmrIndexMemberScopeBean emrIndexMemberScopeBean = new EmrIndexMemberScopeBean();
                    emrIndexMemberScopeBean.setMemberId(mb.getId());
                    emrIndexMemberScopeBean.setMemberNumber(number);
                    map.put(dimension.getNumber(), emrIndexMemberScopeBean);
                }
            }
            List<EmrIndexMemberScopeBean> relationMemberList = new ArrayList<>(16);
            // Stays 0 for non-relation cells; the relation branch replaces it with the id of the
            // value field under the selected column.
            Long valFeildId= 0L;
            if (cellInfo.isRelation()) {
                Map<String, IScopeInfo> memberScopes = cellInfo.getAreaSetting().getRelationAreaInfo().getFieldScopes();
                List<String> cols = cellInfo.getAreaSetting().getRelationAreaInfo().getCols();
                int c = cellInfo.getC();
                RangeModel rangeModel = new RangeModel(cellInfo.getAreaSetting().getAreaRange());
                int xStart = rangeModel.getX_start();
                // The cell column's offset from the area's first column picks the field name. For
                // example, xStart 2 and column 4 give offset 2, so cols.get(2) is used. An offset
                // outside 0 to size-1 means the column has no field, and the method stops with a
                // tip.
                int offset = c - xStart;
                int size = cols.size();
                log.info("xStart=" + xStart + ";offset=" + offset + ";size=" + size);
                if (offset >= size || offset < 0) {
                    view.showTipNotification(ResManager.loadKDString("请检查字段设置。", "EmrIndexTemplateHelper_2", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                String fieldName = cols.get(offset);
                BizModelBean bmb = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
                // The field name taken from cols is the key into the business model's field map,
                // which gives the value field id.
                Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(bmb);
                BizModelFieldBean fieldBean = fieldBeanMap.get(fieldName);
                valFeildId = fieldBean.getId();
                IScopeInfo scopeInfo = memberScopes.get(fieldName);
                // Only a field with a row/column dimension scope adds relation members. Each
                // member of that entry becomes one bean carrying the field id, the dimension
                // number, the resolved member and the member's scope.
                if (scopeInfo != null && scopeInfo.getRowColDimensionEntry() != null) {
                    IPageDimensionEntry dimensionEntry = scopeInfo.getRowColDimensionEntry();
                    IDimension dimension = dimensionEntry.getDimension();
                    for (IDimensionMember member : dimensionEntry.getMembers()) {
                        EmrIndexMemberScopeBean emrIndexMemberScopeBean = new EmrIndexMemberScopeBean();
                        emrIndexMemberScopeBean.setFieldId(fieldBean.getId());
                        emrIndexMemberScopeBean.setDimNumber(dimension.getNumber());
                        MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId, dimension.getNumber(), member.getViewNumber(), member.getNumber());
                        emrIndexMemberScopeBean.setMemberId(mb.getId());
                        emrIndexMemberScopeBean.setMemberNumber(mb.getNumber());
                        emrIndexMemberScopeBean.setScope(member.getScope());
                        relationMemberList.add(emrIndexMemberScopeBean);
                    }
                }
            }
            // Only the dimension numbers of the area's page entries are kept, not their members.
            List<IPageDimensionEntry> pagemembentry = cellInfo.getAreaSetting().getPagemembentry();
            List<String> pageDimensionList = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(pagemembentry)) {
                for (IPageDimensionEntry iPageDimensionEntry : pagemembentry) {
                    pageDimensionList.add(iPageDimensionEntry.getDimension().getNumber());
                }
            }

            long templateId = templateModet.getTemplateBaseInfo().getId();
            // These are the cell's row and column header members, keyed by dimension number. Each
            // is resolved through the thread cache, so the bean holds the id and number as the
            // model stores them.
            Map<String, SimpleDimMember> dimHeaderObjMap = cellInfo.getDimMemberMap();
            Map<String, EmrIndexMemberScopeBean> indexMemberScopeBeanMap = new HashMap<>(dimHeaderObjMap.size());
            for (Map.Entry<String, SimpleDimMember> iHeaderObjectEntry : dimHeaderObjMap.entrySet()) {
                String number = iHeaderObjectEntry.getKey();
                SimpleDimMember member = iHeaderObjectEntry.getValue();
                String memberNumber = member.getNumber();
                EmrIndexMemberScopeBean emrIndexMemberScopeBean = new EmrIndexMemberScopeBean();
                MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId,number,member.getViewNum(),memberNumber);
                emrIndexMemberScopeBean.setMemberId(mb.getId());
                emrIndexMemberScopeBean.setMemberNumber(mb.getNumber());
                indexMemberScopeBeanMap.put(number, emrIndexMemberScopeBean);
            }
            //打开指标配置页面
            EmrIndexInfoBean emrIndexInfoBean = new EmrIndexInfoBean();
            // Everything gathered above travels to the index form as one JSON string. pageDims are
            // the template's common page dimensions, kept apart from the area's own page dimension
            // list.
            emrIndexInfoBean.setPoint(point);
            emrIndexInfoBean.setTemplateId(templateId);
            emrIndexInfoBean.setPagemembentry(pageDimensionList);
            emrIndexInfoBean.setViewpointmembentry(map);
            emrIndexInfoBean.setRelationMembers(relationMemberList);
            emrIndexInfoBean.setBizModelId(bizModelId);
            emrIndexInfoBean.setRcDimMemMap(indexMemberScopeBeanMap);
            List<String> pageDims = templateModet.getCommonPageDims();
            emrIndexInfoBean.setPageDims(pageDims);
            emrIndexInfoBean.setModelId(modelId);
            emrIndexInfoBean.setValFeildId(valFeildId);
            showView(view, plugin, modelId, callbackCall, JSONObject.toJSONString(emrIndexInfoBean));
        }else {
            view.showTipNotification(ResManager.loadKDString("请选择数据区域内单元格。", "EmrIndexTemplateHelper_4", "epm-emr-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * Opens emr_index_info in ADDNEW status as a modal form. It passes the model id under
     * KEY_MODEL_ID and the JSON under emrIndexInfoBean, and registers a close callback on the
     * plugin under the callbackCall key.
     */
    public static void showView(IFormView view, IFormPlugin plugin, long modelId, String callbackCall, String emrIndexInfoBean) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("emr_index_info");
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("emrIndexInfoBean", emrIndexInfoBean);
        showParameter.setStatus(OperationStatus.ADDNEW);
        //模态打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("指标定义", "EmrIndexTemplateHelper_3", "epm-epbs-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, callbackCall);
        showParameter.setCloseCallBack(closeCallBack);
        // Any exception from showForm is rethrown as KDBizException carrying only the original
        // message, so the caller sees a business error instead of the raw exception type.
        try {
            view.showForm(showParameter);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
