/*
 * Form plugin for the value tree design page, where a front-end control and this plugin trade
 * events. The front end asks to pick a top indicator or sub indicators, to save the tree, or to
 * create a solution, and the plugin answers through the two indicator base data fields and
 * EmrValueTreeDynamicCtrlHelper. Picked indicators are converted to IndicatorModeling and sent
 * back together with the page cache's primaryKey value. The save button only asks the front end
 * for its data; the store happens when the front end replies with EVENT_SAVE.
 */
package kd.epm.emr.formplugin.valuetree;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.formplugin.valuetree.constants.Constants;
import kd.epm.emr.formplugin.valuetree.models.EmrPluginCallbackEvent;
import kd.epm.emr.formplugin.valuetree.models.IndicatorModeling;
import kd.epm.emr.formplugin.valuetree.models.UiData;
import kd.epm.epbs.common.util.JSONUtils;

public class EmrValueTreeDesign extends AbstractFormPlugin implements AfterF7SelectListener {


    @Override
    public void initialize() {
        super.initialize();
        // save asks the front end for its tree data; modify_basedata reopens the solution's
        // add-new page.
        this.addClickListeners("save", "modify_basedata");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = this.getControl("quota_select_single");
        // The indicator fields are clicked from customEvent, and these listeners carry the picked
        // values back in afterF7Select.
        control.addAfterF7SelectListener(this);
        MulBasedataEdit control1 = this.getControl("quota_select_multi");
        control1.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        EmrValueTreeDynamicCtrlHelper.dataInit(this.getView());
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getEventName();
        String args = evt.getEventArgs();
        JSONObject obj = JSONObject.parseObject(args);
        if(Constants.CallBackType.EVENT_SELECT_TOP_INDICATOR.name().equals(key)){
            BasedataEdit control = this.getControl("quota_select_single");
            // Clicking the field opens its F7 picker; the chosen value arrives later in
            // afterF7Select.
            control.click();
        }else if(Constants.CallBackType.EVENT_SELECT_SUB_INDICATOR.name().equals(key)){
            MulBasedataEdit control = this.getControl("quota_select_multi");
            control.click();
        }else if(Constants.CallBackType.EVENT_SAVE.name().equals(key)){
              UiData data = JSONUtils.parse(obj.getString("data"),UiData.class);
              // Nothing is shown when the payload parses to null or the save returns false.
              if(data!=null && EmrValueTreeDynamicCtrlHelper.save(data)){
                      this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","emr_value_tree01","epm-emr-formplugin"));
              }
        }else if(Constants.CallBackType.EVENT_CREATE_SOLUTION.name().equals(key)){
            // The front end's node data is kept in the page cache under NODE_ENTITY_STRING before
            // the add-new page opens with epdm_valuetree_addnew as the close action id.
            this.getPageCache().put("NODE_ENTITY_STRING",obj.getString("data"));
            EmrValueTreeDynamicCtrlHelper.createSolution(this.getView(),new CloseCallBack(this,"epdm_valuetree_addnew"));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        if("quota_select_single".equalsIgnoreCase(key)){
            Object value = this.getModel().getValue("quota_select_single");
            if(Objects.nonNull(value) && value instanceof DynamicObject){
                IndicatorModeling props = EmrValueTreeDynamicCtrlHelper.getQuota((DynamicObject)value);
                // The single pick becomes one IndicatorModeling, sent under
                // DATA_SELECT_TOP_INDICATOR with the cached primaryKey value.
                SendToVue(new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_SELECT_TOP_INDICATOR.name(), props,this.getPageCache().get("primaryKey")));
            }
        }else if("quota_select_multi".equalsIgnoreCase(key)){
            Object value = this.getModel().getValue("quota_select_multi");
            if(Objects.nonNull(value) && value instanceof MulBasedataDynamicObjectCollection){
                // The multi pick becomes a list of IndicatorModeling sent under
                // DATA_SELECT_SUB_INDICATOR; a value of any other type sends nothing.
                List<IndicatorModeling> quota = EmrValueTreeDynamicCtrlHelper.getQuota((MulBasedataDynamicObjectCollection) value);
                SendToVue(new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_SELECT_SUB_INDICATOR.name(),quota,this.getPageCache().get("primaryKey")));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if("save".equals(itemKey)){
            // No payload is sent; the front end replies through customEvent with EVENT_SAVE
            // carrying the tree as JSON.
            SendToVue(new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_SAVE.name(),null));
        }else if("modify_basedata".equals(itemKey)){
            FormShowParameter formShowParameter = EmrValueTreeDynamicCtrlHelper.initFormShowParameter("epdm_valuetree_addnew",new CloseCallBack());
            // The add-new page receives the same id parameter this design page was opened with.
            formShowParameter.setCustomParam("id",this.getView().getFormShowParameter().getCustomParam("id"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (Strings.isNullOrEmpty(actionId)) {
            return;
        }
        if ("epdm_valuetree_addnew".equals(actionId)){
            // The add-new page's return data is read as a Map and handed to the helper together
            // with this view.
            EmrValueTreeDynamicCtrlHelper.createSolutionCallback((Map)(e.getReturnData()),this.getView());
        }
    }

    <T> void SendToVue(EmrPluginCallbackEvent<T> data){
        // Every message this page sends goes through the helper's default control.
        EmrValueTreeDynamicCtrlHelper.SendToVue(this.getView(), data);
    }

}
