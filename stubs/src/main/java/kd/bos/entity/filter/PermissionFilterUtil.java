// Stand-in for the host platform (kd.bos): the organizations a user may see in a list. The stand-in's user may see every organization, so an
// org filter is only needed where a list limits organizations itself, which its own rows already do.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class PermissionFilterUtil {
    /** The permitted-organization filter: none (null) since every organization is permitted. */
    public static QFilter buildPermOrgFilter(MainEntityType type, boolean containMainOrg, boolean mainOrgNoLimit,
            String entityTypeId, String appId) {
        return null;
    }
}
