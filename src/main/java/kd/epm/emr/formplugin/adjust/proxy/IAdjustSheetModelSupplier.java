/*
 * Adds the form view and spread control key to the sheet model supplier that the plugin proxy
 * forwards.
 */
package kd.epm.emr.formplugin.adjust.proxy;

import kd.bos.form.IFormView;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;

public interface IAdjustSheetModelSupplier extends ISheetModelSupplier{
    IFormView getView();
    String getSpreadKey();

}
