/*
 * Tells whether a model has at least one FIDM report template by checking for a fidm_template row
 * that names that model.
 */
package kd.epm.emr.business.fidm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Which models the FIDM reports work in: those that FIDM report templates (fidm_template) belong to. */
public class FIDMModelHelper {

    public static final String FIDM_TEMPLATE = "fidm_template";

    private FIDMModelHelper() {
    }

    public static boolean isInFIDMModelId(Long modelId) {
        // Null or 0 counts as no model and answers false without a query.
        if (modelId == null || modelId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists(FIDM_TEMPLATE, new QFilter[] {new QFilter("model", "=", modelId)});
    }
}
