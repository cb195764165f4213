// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model.util): finds areas of a dynamic page.
package kd.epm.epbs.business.page.model.util;

import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;

public class PageManageUtil {
    /** The first area whose user-defined sign is the given one, or null. */
    public static Area findAreaByUserDefindSign(Page page, String userDefindSign) {
        if (page == null) {
            return null;
        }
        for (Area area : page.getAreaList()) {
            if (userDefindSign != null && userDefindSign.equals(area.getUserDefindSign())) {
                return area;
            }
        }
        return null;
    }
}
