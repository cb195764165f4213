/*
 * Adapts AdjustSpreadActionHandlerProxy for use from a form plugin. It asks the supplier for the
 * sheet manager, view and spread key on every call instead of holding them, so each call sees the
 * supplier's current values.
 */
package kd.epm.emr.formplugin.adjust.proxy;

import kd.bos.form.IFormView;
import kd.epm.emr.business.adjust.proxy.AdjustSpreadActionHandlerProxy;
import kd.epm.emr.business.template.ISheetManager;

public class AdjustSpreadActionHandlerPluginProxy extends AdjustSpreadActionHandlerProxy {

    private final IAdjustSheetModelSupplier supplier;

    public AdjustSpreadActionHandlerPluginProxy(IAdjustSheetModelSupplier supplier) {
        // Both constructor arguments are passed as null; the overridden getters below read the
        // supplier instead.
        super(null,null);
        this.supplier = supplier;
    }

    @Override
    public ISheetManager getSpreadManager() {
        return supplier.getSheetManager();
    }

    @Override
    public IFormView getView() {
        return supplier.getView();
    }

    @Override
    public String getSpreadKey() {
        return supplier.getSpreadKey();
    }
}
