// Stand-in for the maker's base-service module (kd.epm.epbs.common): a tab and the data shown on it.
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;

public class TabInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private String tabKey;
    private T data;

    public TabInfo() {
    }

    public TabInfo(String tabKey, T data) {
        this.tabKey = tabKey;
        this.data = data;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
