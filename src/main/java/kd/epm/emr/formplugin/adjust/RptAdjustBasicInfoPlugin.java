/*
 * Drives a dialog that collects the basic settings for a new manual report adjustment and hands
 * them back to the form that opened it. At registration it hooks the process field's F7 and the OK
 * button, and it restricts the adjustment-catalog field by the model and bizmodel passed in as
 * custom params. On new data it fills the number from the "emr_rptadjust" code rule, using a
 * header object built from the same custom params, and it preselects the catalog. OK runs the
 * field checks and, only if they all pass, returns a map of the entered values to the parent and
 * closes. Process selection is limited to leaf members of the model's process dimension, either
 * through a custom member F7 whose result comes back in closedCallBack under action id "process",
 * or as an extra filter on the field's own lookup.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.util.CodeRuleUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 报表手工调整 基础设置
 */
public class RptAdjustBasicInfoPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7SelectListener(this, "process");
        this.addClickListeners("btnok");

        // The casts require the "model" and "bizmodel" custom params to be Long values (or null)
        // when the form registers its listeners.
        AdjustCatalogHelper.setAdjustCatalogFilter((BasedataEdit)this.getControl("adjustcatalog"), (Long)this.getFormCustomParam("model"), (Long)this.getFormCustomParam("bizmodel"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initCodeRuleData();

        this.getModel().setValue("adjustcatalog", this.getFormCustomParam("adjustcatalog"));
    }

    /**
     * 初始化编码规则数据
     */
    private void initCodeRuleData() {
        CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("emr_rptadjust");
        // With no code rule configured, the number stays visible and editable so the user can type
        // it; otherwise the rule's add-view and modifiable flags decide.
        this.getView().setVisible(codeRuleInfo == null || codeRuleInfo.getIsAddView(), new String[]{"number"});
        this.getView().setEnable(codeRuleInfo == null || codeRuleInfo.getIsModifiable(), new String[]{"number"});

        //获取编码
        DynamicObject headDy = BusinessDataServiceHelper.newDynamicObject("emr_rptadjust");
        headDy.set("model", this.getFormCustomParam("model"));
        headDy.set("bizmodel", this.getFormCustomParam("bizmodel"));
        headDy.set("scenario", this.getFormCustomParam("scenario"));
        headDy.set("year", this.getFormCustomParam("year"));
        headDy.set("period", this.getFormCustomParam("period"));
        headDy.set("belongsubject", this.getFormCustomParam("belongsubject"));
        headDy.set("createtime", TimeServiceHelper.now());
        this.getModel().setValue("number", AdjustCommonServiceHelper.batchGetNumbers("emr_rptadjust", Collections.singletonList(headDy)).get(0));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The checks run only for btnok; when one fails, the dialog stays open showing that
        // check's tip.
        if ("btnok".equals(key) && this.checkAddParamAccessible()) {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("number", this.getModel().getValue("number"));
            returnData.put("name", this.getModel().getValue("name"));
            // Process and catalog are returned as Long ids read from their "_id" properties, not
            // as the referenced objects.
            returnData.put("process", IDUtils.toLong(this.getModel().getValue("process_id")));
            returnData.put("entrysource", this.getModel().getValue("entrysource"));
            returnData.put("balancetype", this.getModel().getValue("balancetype"));
            returnData.put("linkcreatetype", this.getModel().getValue("linkcreatetype"));
            returnData.put("description", this.getModel().getValue("description"));
            returnData.put("adjustcatalog", IDUtils.toLong(this.getModel().getValue("adjustcatalog_id")));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 基础字段校验
     */
    private boolean checkAddParamAccessible() {
        // The checks run in a fixed order and stop at the first failure, showing one tip each:
        // number present, number format accepted by checkNumber, number unused, name present,
        // process chosen, catalog chosen. For example, a valid unused number with an empty name
        // shows only the name tip.
        String number = (String) this.getModel().getValue("number");
        if (number != null && !number.isEmpty()) {
            if (!AdjustCommonServiceHelper.checkNumber(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "RptAdjustBasicInfoPlugin_2", "epm-emr-formplugin", new Object[0]));
                return false;
            } else {
                // Uniqueness is scoped to the current model and the bizmodel custom param, so the
                // same number may exist under another bizmodel.
                QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
                qfBuilder.add("bizmodel", "=", this.getFormCustomParam("bizmodel"));
                qfBuilder.and("number", "=", number);
                if (QueryServiceHelper.exists("emr_rptadjust", qfBuilder.toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "RptAdjustBasicInfoPlugin_3", "epm-emr-formplugin", new Object[0]));
                    return false;
                } else {
                    ILocaleString name = (ILocaleString) this.getModel().getValue("name");
                    if (name != null && !name.isEmpty()) {
                        // Process and catalog are checked through their "_id" values, so a field
                        // left unset fails here.
                        if (IDUtils.isNull(IDUtils.toLong(this.getModel().getValue("process_id")))) {
                            this.getView().showTipNotification(ResManager.loadKDString("过程不能为空。", "RptAdjustBasicInfoPlugin_5", "epm-emr-formplugin", new Object[0]));
                            return false;
                        } else if (IDUtils.isNull(IDUtils.toLong(this.getModel().getValue("adjustcatalog_id")))) {
                            this.getView().showTipNotification(ResManager.loadKDString("分录分类不能为空。", "RptAdjustBasicInfoPlugin_6", "epm-emr-formplugin", new Object[0]));
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "RptAdjustBasicInfoPlugin_4", "epm-emr-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "RptAdjustBasicInfoPlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("process".equals(name)) {
            // A model id of 0 means no system has been chosen, so the lookup is cancelled before
            // anything opens.
            if (this.getModelId() == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "RptAdjustBasicInfoPlugin_7", "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                // The process dimension is looked up among the main dimensions for this model and
                // the domain custom param; if there is none, selection is cancelled below.
                DimensionBean processDim = (DimensionBean) AdjustMainDimProvider.getMainDimTypeByDominId(this.getModelId(), IDUtils.toLong(this.getFormCustomParam("domain") + "")).get(DimTypeEnum.Process);
                if (processDim == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("体系不存在过程维度，请检查。", "RptAdjustBasicInfoPlugin_8", "epm-emr-formplugin", new Object[0]));
                    event.setCancel(true);
                } else {
                    Long belongsubject = IDUtils.toLong(this.getFormCustomParam("belongsubject"));
                    MemberBean memberBean = EpbsMemberCacheHelper.get(this.getModelId(), (Long) this.getFormCustomParam("subjecttype")).getMember(belongsubject);
                    // Allowed members are leaf members of the process dimension whose number is in
                    // the set from getAllProcessNum, which gets true only when the belongsubject
                    // member exists in the cache and is a leaf.
                    QFilter qf = (new QFilter("model", "=", this.getModelId())).and("dimension", "=", processDim.getId()).and("isleaf", "=", true).and("number", "in", AdjustMainDimProvider.getAllProcessNum(memberBean != null && memberBean.isLeaf()));
                    // A click on the field's button opens the custom member F7, so the default
                    // lookup is cancelled; any other source keeps the standard lookup and just
                    // gets the same filter added.
                    if ("click".equals(event.getSourceMethod())) {
                        event.setCancel(true);
                        MemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), processDim.getId());
                        f7Param.setShowCustomProperty(false);
                        f7Param.setEnableView(true);
                        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                        f7Param.setVerifyPermission(true);
                        f7Param.setOnlySelLeaf(true);
                        f7Param.setMultiSelect(false);
                        // The current process id is preselected so that reopening the F7 shows the
                        // earlier choice.
                        f7Param.setSelectId(LongUtil.toLong(this.getModel().getValue(name + "_id")));
                        f7Param.setCustomCommFilters(qf.toSerializedString());
                        // The callback action id is the property name "process", which
                        // closedCallBack matches on.
                        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, name));
                    } else {
                        event.addCustomQFilter(qf);
                    }

                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "process":
                MultiF7Result multiF7Result = (MultiF7Result) evt.getReturnData();
                // A cancelled or empty selection leaves the current process unchanged; the F7 is
                // single-select, so only the first member is used.
                if (multiF7Result != null && CollectionUtils.isNotEmpty(multiF7Result.getSelectedMemberList())) {
                    this.getModel().setValue(actionId, ((EpbsSelectedMember) multiF7Result.getSelectedMemberList().get(0)).getId());
                }
                break;
            default:
                break;
        }
    }
}
