/*
 * Extends the data query page so that it deletes data instead of only showing it. A click on the
 * "clear" toolbar item reads the head-area query and checks it. It then shows a delete
 * confirmation listing each dimension's selected members and the filter grid's condition. Only
 * when that dialog returns under the callback id "clearBizModelConfirm" with a Yes result does
 * confirmCallBack run the clear. It re-reads the head area, turns the selection into per-dimension
 * member scopes plus a QFilter, and clears the data. Success is logged, announced and followed by
 * a refresh, while failure shows the returned message.
 */
package kd.epm.emr.formplugin.analysis.dataquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.filterGrid.FilterGridQFilterHelper;
import kd.epm.emr.business.olap.query.OLapDataClearHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.analysis.dataquery.query.HeadAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.ToolAreaHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据清除
 */
public class EmrDataQueryClearDataPlugin extends EmrDataQueryAnalysisPlugin {


    /**
     * Starts from the parent's picker parameters and switches on only the only-manager flag, so
     * every other setting is inherited. beforeF7Select applies this context to the model field.
     */
    @Override
    protected ModelF7ParamContext getModelF7Param() {
        ModelF7ParamContext context = super.getModelF7Param();
        context.setOnlyManager(true);
        return context;
    }

    /**
     * Only the "model" field gets these restricted picker parameters applied to its list; every
     * other field keeps the parent's picker handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getProperty().getName().equals("model")){
            ModelListHelper.handleModelShowParam((ListShowParameter)e.getFormShowParameter(),getModelF7Param());
        }else{
            super.beforeF7Select(e);
        }
    }

    /**
     * Builds the filter from the condition currently entered in the "filtergridap" grid, resolved
     * against the entity type of the dynamic form bound to the query's business model. The
     * confirmation text and the clear each call this, so both read the grid state as it is at the
     * time of their call.
     */
    protected FilterBuilder getFilterBuilder(EmrDataQueryParams query) {
        FilterGrid control = getView().getControl("filtergridap");
        String formid= EpbsModelCacheHelper.get(getModelId()).getBizModelById(query.getBizModelId()).getDynFormId();
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(formid),
                control.getFilterGridState().getFilterCondition(),true);
        filterBuilder.buildFilter( false);
        return filterBuilder;
    }


    /**
     * 清除数据
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any other toolbar item falls through to the parent handler.
        if (evt.getItemKey().equals("clear")){
            EmrDataQueryParams query = HeadAreaHelper.getData(this,false);
            // check is applied before the dialog is built, in the same order used again in
            // confirmCallBack.
            DataQueryHelper.check(query);
            String filterStringDesc = getFilterBuilder(query).getFilterStringDesc();
            // The dialog detail has one line per dimension whose member string is not empty, in
            // the field map's iteration order: the dimension name, two tabs, then the members. The
            // trimmed filter description follows in parentheses if there is one. For example, two
            // dimensions with members plus a grid condition give three lines; with no members and
            // no condition the detail is empty.
            StringJoiner sj = new StringJoiner("\n");
            query.getFieldMap().forEach((k,v)->{
                String value = AdanalyticsMemberHelper.getDefaultMembersString(v.getMembers());
                if (StringUtils.isNotEmpty(value)) {
                    sj.add(EpbsModelCacheHelper.get(getModelId()).getBizModelById(query.getBizModelId()).getBizModelDim(k).getNameString()
                            +"\t\t"+value);
                }
            });
            if (StringUtils.isNotEmpty(filterStringDesc)){
                sj.add("( "+filterStringDesc.trim()+" )");
            }
            // The callback id ties the dialog's answer to confirmCallBack; the empty map carries
            // no extra data.
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("clearBizModelConfirm", this);
            getView().showConfirm(
                    ResManager.loadKDString("将清除以下范围数据，数据清除后无法恢复，确认要删除吗？", "EmrDataQueryClearDataPlugin_1", "epm-emr-formplugin", new Object[0]),
                    sj.toString(),
                    MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete,
                    callBack,
                    new HashMap<>()
            );
        }else{
            super.itemClick(evt);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent sees every dialog answer first; the branch below reacts only to its own
        // callback id with a Yes result.
        super.confirmCallBack(messageBoxClosedEvent);
        if("clearBizModelConfirm".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            // The head area is read and checked again instead of reusing what was shown, so the
            // clear uses the selection as it stands when the user answers.
            EmrDataQueryParams query = HeadAreaHelper.getData(this,false);
            DataQueryHelper.check(query);
            CleanDataContext context = new CleanDataContext(query.getModelId(),query.getBizModelId());
            Map<String, List<MemberScope>> dimMemScopes = context.getCleanDimMemScopes();
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
            // Each field in the query becomes an entry keyed by the dimension's number, holding
            // one member scope per selected member. A field that the cached business model no
            // longer knows throws before the clear call is reached.
            query.getFieldMap().forEach((fieldId,value)->{
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
                if (bizModelDim==null){
                    throw new KDBizException(ResManager.loadKDString("字段不存在，模型已变更请重新加载页面。", "EmrDataQueryClearDataPlugin_4", "epm-emr-formplugin", new Object[0]));
                }
                List<MemberScope> memberScopes = new ArrayList<>(10);
                for (EmrDefaultDimMember member : value.getMembers()) {
                    memberScopes.add(MemberScope.of(member.getId(),member.getNumber(),member.getScope(),true));
                }
                dimMemScopes.put(bizModelDim.getNumber(),memberScopes);
            });
            // When a business model bean is present, the grid filter is passed through
            // getVaildQFilter and replaced only if that returns a non-null filter; otherwise the
            // raw grid filter is used.
            QFilter qFilter = getFilterBuilder(query).getQFilter();
            if (bizModelBean != null) {
                QFilter valiadFilter = FilterGridQFilterHelper.getVaildQFilter(bizModelBean, qFilter);
                if (valiadFilter != null) {
                    qFilter = valiadFilter;
                }
            }
            context.setQFilter(qFilter);
            // The clear runs with the member scopes and the chosen filter set on the same context.
            EpbsOperationResult<Object> result = OLapDataClearHelper.clearModelData(context);
            if (result.isSuccess()){
                // On success the operation is logged under this form's id with the business
                // model's number. A refresh is then requested by passing ToolAreaHelper a click on
                // the "refresh" item of "toolbarap".
                IOperationTypeInfo info = new OperationTypeInfo("clearBizModel", new MultiLangEnumBridge("清除模型数据", "EmrDataQueryClearDataPlugin_2", "epm-emr-formplugin"));
                String number = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId()).getNumber();
                OperationLogUtil.writeLog(getView().getFormShowParameter().getFormId(),info, OperationMsgUtil.getCommonSucWithNumber(number), getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("清除模型数据成功。", "EmrDataQueryClearDataPlugin_3", "epm-emr-formplugin", new Object[0]));
                ToolAreaHelper.itemClick(this,new ItemClickEvent(getControl("toolbarap"),"refresh",""));
            }else{
                getView().showTipNotification(result.getMsg());
            }
        }
    }

}
