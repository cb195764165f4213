// Stand-in for the host platform (kd.bos): form metadata: a tab and its pages.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp<TabAp> {
    private List<TabPageAp> items = new ArrayList<>();

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Object> pages = new ArrayList<>();
        for (TabPageAp p : items) {
            pages.add(p.createControl());
        }
        m.put("items", pages);
        return m;
    }

    public List<TabPageAp> getItems() {
        return items;
    }
}
