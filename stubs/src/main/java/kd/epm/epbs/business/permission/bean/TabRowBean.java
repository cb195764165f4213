// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): one permission row of a tab.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabRowBean implements Serializable {
    private final Long groupId;
    private final long id;
    private String permVal;
    private final List<PermMemberBean> permMemberBeanList = new ArrayList<>();

    public TabRowBean(Long groupId, long id) {
        this.groupId = groupId;
        this.id = id;
    }

    public List<PermMemberBean> getPermMemberBeanList() {
        return permMemberBeanList;
    }

    public void addPermMemberBean(PermMemberBean bean) {
        permMemberBeanList.add(bean);
    }

    public void setPermVal(String permVal) {
        this.permVal = permVal;
    }
}
