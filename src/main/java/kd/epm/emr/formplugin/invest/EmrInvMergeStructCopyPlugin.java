/*
 * Dialog that picks a target scenario, year and period, plus merge options, for copying a merge
 * structure. The caller passes the model, domain and source scenario/year/period as custom
 * parameters. Each of the three member fields opens an F7 limited to the matching dimension of
 * that domain. The chosen member comes back through closedCallBack, whose action id equals the
 * field key. On OK, the target is checked against the source and the choices are returned to the
 * parent as a map.
 */
package kd.epm.emr.formplugin.invest;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 合并结构复制插件
 */
public class EmrInvMergeStructCopyPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EmrInvMergeStructCopyPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        Long scenarioId = LongUtil.toLong(getFormCustomParam("scenario"));
        // The model and scenario fields are seeded from the caller's custom parameters. The
        // scenario field is hidden when the passed scenario id equals 0.
        getModel().setValue("model",modelId);
        getModel().setValue("scenario",scenarioId);
        //没有源场景时不显示场景
        getView().setVisible(scenarioId!=0L, "scenario");
    }

    /**
     * This plugin listens to F7 selection on the three member fields and to clicks on btn_ok.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("scenario");
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit2 = this.getControl("year");
        basedataEdit2.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit3 = this.getControl("period");
        basedataEdit3.addBeforeF7SelectListener(this);
        addClickListeners("btn_ok");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String name = event.getProperty().getName();

        if(Objects.equals("year",name) || Objects.equals("period",name)||Objects.equals("scenario",name)){
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
            BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(LongUtil.toLong(getFormCustomParam("domain")));
            // The field key selects the dimension type: "scenario" maps to Scenario, "year" to
            // Year, and the only remaining case here, "period", maps to Period.
            DimTypeEnum dimType= Objects.equals("scenario",name)?DimTypeEnum.Scenario :(Objects.equals("year",name)?DimTypeEnum.Year:DimTypeEnum.Period);
            // The first dimension of the caller's domain whose type matches is used. If the domain
            // has no such dimension, the F7 opens with no extra filter.
            Long dimensionId = domainBean.getDimensions().stream()
                    .filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == dimType)
                    .findFirst().orElse(null);
            if (dimensionId!=null){
                final MemberF7Parameter f7Param = new EmrMemberF7Parameter(Long.valueOf(getModelId()), dimensionId);
                f7Param.setOrderBy("longnumber");
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true);
                f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                f7Param.setVerifyPermission(true);
                // The F7 allows a single leaf member only. The current value is read from
                // "<field>_id" so that it is preselected.
                f7Param.setOnlySelLeaf(true);
                f7Param.setMultiSelect(false);
                f7Param.setSelectId(LongUtil.toLong(getModel().getValue(name+"_id")));
                // On a click, the member F7 is opened with the field key as the callback action
                // id, and the standard list is cancelled. For any other source, such as a typed
                // lookup, the same member filter is applied to the standard list instead.
                if("click".equals(event.getSourceMethod())){
                    NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, name));
                    event.setCancel(true);
                }else{
                    ListShowParameter listOb= (ListShowParameter)event.getFormShowParameter();
                    listOb.getListFilterParameter().setFilter(f7Param.listFilter().toFilter());
                }

            }
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_ok".equals(key)){
            //合并结构复制目标不能跟源相同
            Long scenarioId = LongUtil.toLong(getModel().getValue("scenario_id"));
            Long yearId = LongUtil.toLong(getModel().getValue("year_id"));
            Long periodId = LongUtil.toLong(getModel().getValue("period_id"));
            // The copy is rejected only when all three target ids equal the source values passed
            // in by the caller.
            if(Objects.equals(scenarioId,getFormCustomParam("scenario"))
                    &&Objects.equals(yearId,getFormCustomParam("year"))
                    &&Objects.equals(periodId,getFormCustomParam("period"))){
                //提示重新选择
                getView().showTipNotification(ResManager.loadKDString("目标情景财年期间不能与源情景财年期间一致。",
                        "EmrInvMergeStructCopyPlugin_1", "epm-emr-formplugin"));
                return;
            }

            // At least one of the two merge options must be ticked before the dialog returns.
            boolean mergeNode = (boolean)getModel().getValue("mergenode");
            boolean mergeStruct = (boolean)getModel().getValue("mergestruct");
            if(!mergeNode&&!mergeStruct){
                getView().showTipNotification(ResManager.loadKDString("请选择至少一项合并信息。",
                        "EmrInvMergeStructCopyPlugin_2", "epm-emr-formplugin"));
                return;
            }

            // The parent reads these keys. copyway is converted to a string by concatenation, so a
            // null value arrives as "null".
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("sceneId", scenarioId);
            returnData.put("yearId", yearId);
            returnData.put("periodId", periodId);
            returnData.put("mergenode", getModel().getValue("mergenode"));
            returnData.put("mergestruct", getModel().getValue("mergestruct"));
            returnData.put("copyway",getModel().getValue("copyway")+"");
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        // Only callbacks from the three F7s opened in beforeF7Select are handled.
        if("year".equals(actionId) || "period".equals(actionId)||"scenario".equals(actionId)){
            dealF7Value(actionId,evt.getReturnData());
        }
    }

    /**
     * The first selected member is used, since the F7 is single-select, and its id is written into
     * the field named by the action id. A null return, such as the dialog closing without a
     * choice, or an empty selection leaves the field unchanged.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if(returnData!=null){
            final MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                final EpbsSelectedMember selectedMember = (EpbsSelectedMember) multiF7Result.getSelectedMemberList().get(0);
                getModel().setValue(actionId,selectedMember.getId());
            }
        }
    }
}
