// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): the permission rows of one tab of a data role.
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.permission.data.AuthSetDetailBean;

public class TabManagerBean implements Serializable {
    private final int authType;
    private final long bizId;
    private final Long groupId;
    private final List<TabRowBean> tabRowBeans = new ArrayList<>();
    private final AuthSetRowBean authSetRowBean = new AuthSetRowBean();

    public TabManagerBean(int authType, long bizId, Long groupId) {
        this.authType = authType;
        this.bizId = bizId;
        this.groupId = groupId;
    }

    public int getAuthType() {
        return authType;
    }

    public long getBizId() {
        return bizId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public List<TabRowBean> getTabRowBeans() {
        return tabRowBeans;
    }

    public void addTabRowBean(TabRowBean row) {
        tabRowBeans.add(row);
    }

    public AuthSetRowBean getAuthSetRowBean() {
        return authSetRowBean;
    }

    /** The columns (dimensions or entities) a row of the tab holds. */
    public static class AuthSetRowBean implements Serializable {
        private final List<AuthSetDetailBean> details = new ArrayList<>();

        public List<AuthSetDetailBean> getDetails() {
            return details;
        }
    }
}
