/*
 * Edits one comparison condition for a formula field and returns it to the parent form as
 * "<comparetype>.<serialized value>". On open, it fills datamodel and dimfield from custom
 * parameters and, when a "compareValue" is passed in, splits it at the first dot only, so dots
 * inside the serialized part are kept.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 公式字段编辑
 *
 */
public class ArticulationCheckVformulaFieldSettingPlugin extends AbstractEmrBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("datamodel",getFormCustomParam("datamodel"));
        this.getModel().setValue("dimfield",getFormCustomParam("dimfield"));

        String compareValue = (String) getFormCustomParam("compareValue");
        if(StringUtils.isNotEmpty(compareValue)){
            String[] split = compareValue.split("\\.",2);
            this.getModel().setValue("comparetype",split[0]);
            Object o = ObjectSerialUtil.deSerializedBytes(split[1]);
            this.getModel().setValue("fieldvalue",o);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("btnok")){
            // If the required-field check fails, tips are shown and the dialog stays open.
            if(ControlValIfNullUtil.validateFail2ShowTips(this.getView())){return;}
            String comparetype = (String) this.getModel().getValue("comparetype");
            String fieldvalue = (String) this.getModel().getValue("fieldvalue");
            // The result uses the same type-dot-serialized layout that afterCreateNewData reads
            // back.
            this.getView().returnDataToParent(comparetype+"."+ ObjectSerialUtil.toByteSerialized(fieldvalue));

            this.getView().close();

        }
    }
}
