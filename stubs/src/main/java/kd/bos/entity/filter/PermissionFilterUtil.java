// Stand-in for the host platform (kd.bos): the organization permission filter of list and query data.
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionFilterUtil {
    /**
     * The permitted-organization filter: the data's "org" within the organizations granted to the current user
     * (rows of perm_userorg: user, org). With no grant nothing is permitted.
     */
    public static QFilter buildPermOrgFilter(MainEntityType type, boolean containMainOrg, boolean mainOrgNoLimit,
            String entityTypeId, String appId) {
        // Ignores all five arguments; the platform's filter depends on entity type, app and
        // main-org flags.
        List<Object> orgs = QueryServiceHelper.query("perm_userorg", "org",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())})
                .stream().map(r -> r.get("org")).collect(Collectors.toList());
        return new QFilter("org", "in", orgs);
    }
}
