// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): data role helpers.
package kd.epm.epbs.business.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;

public class DataRoleUtils {
    public static final Log LOG = LogFactory.getLog(DataRoleUtils.class);

    /** The member of column index of a permission entry row (fields memberid_dim{i} = member, number_dim{i} = its name, range_dim{i} = range). */
    public static PermDimMemberBean transformMemberBean(DynamicObject row, int index) {
        PermDimMemberBean bean = new PermDimMemberBean();
        Object member = row.get("memberid_dim" + index);
        if (member != null) {
            bean.setMemberid(member.toString());
        }
        Object name = row.get("number_dim" + index);
        bean.setName(name == null ? null : name.toString());
        Object scope = row.get("range_dim" + index);
        if (scope != null) {
            bean.setScope(Integer.parseInt(scope.toString()));
        }
        return bean;
    }
}
