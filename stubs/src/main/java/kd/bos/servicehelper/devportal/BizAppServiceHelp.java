// Stand-in for the host platform (kd.bos): apps and their menus: an app's menu is the form list in forms.properties (menu.<appId>); a menu
// entry's id is its form id.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import standin.Registry;

public class BizAppServiceHelp {
    /** The app's menu entry of the id, or null when the app has none. */
    public static AppMenuElement getAppMenuById(String appId, String menuId) {
        return Registry.menu(appId).contains(menuId) ? new AppMenuElement(menuId, new LocaleString(menuId), menuId) : null;
    }
}
