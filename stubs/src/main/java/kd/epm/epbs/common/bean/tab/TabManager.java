// Stand-in for the maker's base-service module (kd.epm.epbs.common): the open tabs of a tab control, in order.
package kd.epm.epbs.common.bean.tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabManager<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<T> tabs = new ArrayList<>();

    public List<T> getTabs() {
        return tabs;
    }

    public void addTab(T tab) {
        tabs.add(tab);
    }
}
