/*
 * Marks a model's schemes that have no kind as adjustment schemes, enables those without an enable
 * value, and saves them.
 */
package kd.epm.emr.business.dataadjust.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Brings a model's schemes of the old layout up to date: schemes saved before input schemes existed are adjust schemes ("2"), enabled. */
public class DataAdjustSchemeUpgradeHelper {
    private DataAdjustSchemeUpgradeHelper() {
    }

    public static void upgrade(Long modelId) {
        // A null or 0 model id does nothing.
        if (modelId == null || modelId == 0L) {
            return;
        }
        DynamicObject[] old = BusinessDataServiceHelper.load(DataAdjustSchemeHelper.SCHEME, "*", new QFilter[]{
                new QFilter("model", "=", modelId).and(new QFilter("schememodel", "is null", null).or("schememodel", "=", ""))});
        for (DynamicObject scheme : old) {
            scheme.set("schememodel", "2");
            // An enable value that is already set, even a disabled one, is kept.
            if (scheme.get("enable") == null) {
                scheme.set("enable", "1");
            }
        }
        if (old.length > 0) {
            SaveServiceHelper.save(old);
        }
    }
}
