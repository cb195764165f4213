// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): users of user groups.
package kd.epm.epbs.business.bd.model;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserDistributeServiceHelper {
    /** Rows (user, usergroup) of the stored group memberships of the given groups. */
    public static DynamicObjectCollection queryAllUsersByGroupIds(Collection<Long> groupIds) {
        return QueryServiceHelper.query("bos_usergroupstaff", "user,usergroup",
                new QFilter[]{new QFilter("usergroup", "in", groupIds)});
    }
}
