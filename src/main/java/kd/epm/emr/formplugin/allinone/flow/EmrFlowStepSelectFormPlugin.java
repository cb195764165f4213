/*
 * Drives a dialog where the user picks a flow step and a commit or send-back method, then hands
 * the choices to the opening form. On open, afterCreateNewData reads the stageaction and
 * isShowStage custom parameters to show, hide and relabel controls. Both it and propertyChanged
 * keep the stage field enabled only while commitmethod is "2". Clicking gathers model values and
 * parameters into one map, returns it to the parent and closes the view.
 */
package kd.epm.emr.formplugin.allinone.flow;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
 * 流程选择节点
 */
public class EmrFlowStepSelectFormPlugin extends AbstractEmrBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("commitmethod".equals(e.getProperty().getName())) {
            // Takes the first entry of the change set as the new method; "2" enables stage, while
            // any other value or null disables it.
            String method = (String) e.getChangeSet()[0].getNewValue();
            this.getView().setEnable(Boolean.valueOf("2".equals(method)), "stage");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction");
        // Unboxed straight from the custom parameter, so the caller must pass isShowStage; a
        // missing value throws NullPointerException.
        boolean isShowStage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isShowStage");
        this.getView().setVisible(isShowStage, "methodtip", "methodflex", "flexpanelap");
        // Every action other than APPR hides flexpanelap3; only BACK also swaps the labels and
        // radio captions to send-back wording.
        if (!StageOpTypeEnum.APPR.getCode().equals(action)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
            if (StageOpTypeEnum.BACK.getCode().equals(action)) {
                Label labelAp = (Label) this.getControl("labelap");
                labelAp.setText(ResManager.loadKDString("打回范围", "EmrFlowStepSelectFormPlugin_1", "epm-emr-formplugin"));
                labelAp = (Label) this.getControl("methodtip");
                labelAp.setText(ResManager.loadKDString("打回方式", "EmrFlowStepSelectFormPlugin_2", "epm-emr-formplugin"));

                FieldEdit orgBtn = this.getView().getControl("orgradio");
                // Captions are set only when the lookup finds the radio control.
                if (orgBtn != null) {
                    orgBtn.setCaption(new LocaleString(
                            ResManager.loadKDString("按组织打回", "EmrFlowStepSelectFormPlugin_3", "epm-emr-formplugin")));
                }

                FieldEdit stageBtn = this.getView().getControl("stageradio");
                if (stageBtn != null) {
                    stageBtn.setCaption(new LocaleString(
                            ResManager.loadKDString("按阶段打回", "EmrFlowStepSelectFormPlugin_4", "epm-emr-formplugin")));
                }
            }
        }
        // propertyChanged fires only on edits, so the initial commitmethod value has to set the
        // stage field's state here too.
        String commitMethod = (String) this.getModel().getValue("commitmethod");
        this.getView().setEnable(Boolean.valueOf("2".equals(commitMethod)), "stage");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> resultMap = new HashMap<>(10);
        // Several values go out under renamed keys, e.g. flowstep as stepid and stage as stageId.
        String step = (String) this.getModel().getValue("flowstep");
        String opinion = (String) this.getModel().getValue("opinion");
        String includeSon = (String) this.getModel().getValue("includeson");
        String isEc = (String) this.getModel().getValue("ecpccommit");
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction");
        String commitMethod = (String) this.getModel().getValue("commitmethod");
        String stage = (String) this.getModel().getValue("stage");

        resultMap.put("stepid", step);
        resultMap.put("opinion", opinion);
        resultMap.put("includeson", includeSon);
        resultMap.put("stageoptype", action);

        resultMap.put("isEc", isEc);
        resultMap.put("commitmethod", commitMethod);
        resultMap.put("stageId", stage);
        Boolean forceCommit = (Boolean) this.getView().getFormShowParameter().getCustomParam("forcecommit");
        // A missing forcecommit parameter becomes false, so the map always holds a Boolean here.
        resultMap.put("forcecommit", Boolean.TRUE.equals(forceCommit));

        // The map is returned before closing, so the parent receives it when the dialog shuts.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

}
