/*
 * Collects the note that is required when a check is forced through. The field is prefilled from
 * the "note" custom parameter when the caller passes one. On OK, an empty note shows a tip and
 * keeps the dialog open; otherwise the note is byte-serialized with the base plugin's
 * toByteSerialized, returned to the parent and the dialog closes. The parent must decode the
 * returned data with the matching deserialization.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
 * @Description 强制通过备注数据
 */
public class ArticulationCheckPassNotePlugin extends AbstractEmrBaseFormPlugin {
    private static final String BTN_OK    = "btnok";
    private static final String NOTE      = "note";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            String note = this.getModel().getValue(NOTE).toString();
            if (StringUtils.isEmpty(note)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入批注。","ArticulationCheckPassNotePlugin_1",
                        "epm-emr-formplugin",new Object[]{}));
                return;
            }
            this.getView().returnDataToParent(toByteSerialized(note));
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The value is set only when the parameter exists, so a dialog opened without one starts
        // with the field's default.
        if(this.getView().getFormShowParameter().getCustomParam(NOTE)!=null) {
            this.getModel().setValue(NOTE, this.getView().getFormShowParameter().getCustomParam(NOTE));
        }
    }
}
