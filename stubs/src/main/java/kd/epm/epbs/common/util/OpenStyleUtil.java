// Stand-in for the maker's base-service module (kd.epm.epbs.common): opens a form in a new tab of the app's main page.
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenStyleUtil {

    /** A new tab of the app home's main tab ("_submaintab_"). */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter p, IFormView view, String appId) {
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.getOpenStyle().setTargetKey("_submaintab_");
        p.setAppId(appId);
        if (view != null) {
            p.setParentPageId(view.getPageId());
        }
    }

    /** A new tab of the view's own tab page. */
    public static void setRightOpenStyle4NewTabPage(FormShowParameter p, IFormView view, String appId) {
        p.getOpenStyle().setShowType(ShowType.NewTabPage);
        p.setAppId(appId);
        if (view != null) {
            p.setParentPageId(view.getPageId());
        }
    }
}
