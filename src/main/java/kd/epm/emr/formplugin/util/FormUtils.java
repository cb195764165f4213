/*
 * Static helpers for form views: walking up the parent chain to the application home page, and
 * showing a form as a modal dialog under a given form id.
 */
package kd.epm.emr.formplugin.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;

public class FormUtils {
    public static IFormView findHomePage(IFormView parentView) {

        // Returns the view itself or the nearest ancestor whose entity id is emr_apphome, or null
        // when the chain ends without one or the input is null.
        while (parentView != null && !isHomePage(parentView)) {
            parentView = parentView.getParentView();
        }
        return parentView;
    }

    private static boolean isHomePage(IFormView parentView) {
        String formType = parentView.getEntityId();
        return "emr_apphome".equals(formType);
    }


    public static void openModalForm(IFormView view, String formId, FormShowParameter formShowParameter) {
        // The caller's parameter object is changed in place: its form id and show type are
        // overwritten before it is shown.
        formShowParameter.setFormId(formId);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }
}
