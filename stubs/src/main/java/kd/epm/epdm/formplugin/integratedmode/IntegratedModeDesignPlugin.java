// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.integratedmode): the integrated-model designer; its actions go through op listeners.
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;
import kd.epm.epdm.formplugin.integratedmode.oplistener.IntegratedModelDeployOpListener;

/**
 * Toolbar clicks run the CLICK_OP listeners; events of the designer page (control "customcontrolap") run the listeners of
 * EVENT_OP and of the event's own kind. EVENT_SAVE stores the design (epbs_integratedmode, id = custom param "datamodel").
 * A listener's stopOp ends the action, showing its message.
 */
public class IntegratedModeDesignPlugin extends AbstractFormPlugin {
    protected static final String VUE_KEY = "customcontrolap";

    public List<IIntegratedModelOpListener> getDefaultOpListeners() {
        List<IIntegratedModelOpListener> list = new ArrayList<>();
        list.add(new IntegratedModelDeployOpListener());
        return list;
    }

    /** Listeners the app adds to the default ones. */
    public List<IIntegratedModelOpListener> getOpListeners(AbstractFormPlugin host) {
        return new ArrayList<>();
    }

    public boolean showExtColumns() {
        return false;
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        run(IntegratedModelOpEnum.CLICK_OP, new IntegratedModelContext(getView(), null, evt.getItemKey(), null, VUE_KEY));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        Object data = e.getEventArgs() == null || e.getEventArgs().isEmpty() ? null : JSON.parse(e.getEventArgs());
        IntegratedModelContext ctx = new IntegratedModelContext(getView(), e.getEventName(), null, data, VUE_KEY);
        if (!run(IntegratedModelOpEnum.EVENT_OP, ctx)) {
            return;
        }
        for (IntegratedModelOpEnum op : new IntegratedModelOpEnum[]{IntegratedModelOpEnum.EVENT_SAVE, IntegratedModelOpEnum.EVENT_DEPLOY}) {
            if (op.getKey().equals(e.getEventName()) && run(op, ctx) && op == IntegratedModelOpEnum.EVENT_SAVE) {
                Object id = getView().getFormShowParameter().getCustomParam("datamodel");
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_integratedmode");
                if (id != null) {
                    row.set("id", Long.valueOf(id.toString()));
                }
                row.set("uidata", JSON.toJSONString(data));
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }

    /** Runs beforeOp then actionOp of the listeners of the op; false when one stopped it. */
    private boolean run(IntegratedModelOpEnum op, IntegratedModelContext ctx) {
        List<IIntegratedModelOpListener> listeners = new ArrayList<>(getDefaultOpListeners());
        listeners.addAll(getOpListeners(this));
        listeners.removeIf(l -> !l.getSupportedOps().contains(op));
        try {
            for (IIntegratedModelOpListener l : listeners) {
                l.beforeOp(ctx);
            }
            for (IIntegratedModelOpListener l : listeners) {
                l.actionOp(ctx);
            }
            return true;
        } catch (IIntegratedModelOpListener.StopOpException ex) {
            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                getView().showErrorNotification(ex.getMessage());
            }
            return false;
        }
    }
}
