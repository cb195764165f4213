// Stand-in for the maker's base-service module (kd.epm.epbs.common): the app a view belongs to.
package kd.epm.epbs.common.util;

import kd.bos.form.IFormView;

public class AppUtils {

    /** The app id of the view, else of the nearest parent view that has one. */
    public static String getAppPkId(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String appId = v.getFormShowParameter().getAppId();
            if (StringUtils.isNotEmpty(appId)) {
                return appId;
            }
        }
        return "emr";
    }
}
