// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.util): data role helpers.
package kd.epm.epbs.business.permission.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;

public class DataRoleUtils {
    public static final Log LOG = LogFactory.getLog(DataRoleUtils.class);

    /** The member of column index of a permission entry row (fields range_dim{i} = member, range_scope{i} = range). */
    public static PermDimMemberBean transformMemberBean(DynamicObject row, int index) {
        PermDimMemberBean bean = new PermDimMemberBean();
        Object member = row.get("range_dim" + index);
        if (member instanceof DynamicObject) {
            DynamicObject m = (DynamicObject) member;
            bean.setMemberid(m.getString("id"));
            bean.setDimnumber(m.getString("number"));
            bean.setName(m.getString("name"));
        } else if (member != null) {
            bean.setMemberid(member.toString());
        }
        Object scope = row.get("range_scope" + index);
        if (scope != null) {
            bean.setScope(Integer.parseInt(scope.toString()));
        }
        return bean;
    }
}
