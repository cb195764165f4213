// Stand-in for the host platform (kd.bos): tree entry grid control of the in-memory form runtime: an entry grid whose rows expand and collapse.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Object> expandNodes = new LinkedHashSet<>();
    private boolean collapse = true;

    private Object rowId(int row) {
        kd.bos.dataentity.entity.DynamicObject r = getModel().getEntryRowEntity(getEntryKey(), row);
        return r == null ? (Object) row : r.getPkValue();
    }

    /** The ids of the expanded rows. */
    public List<Object> getExpandNodes() {
        return new ArrayList<>(expandNodes);
    }

    /** Collapses (true) or expands (false) all rows. */
    @Override
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        expandNodes.clear();
        client("setCollapse", collapse);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expand(int row) {
        expandOne(row);
    }

    public void expandOne(int row) {
        expandOne(new int[] {row});
    }

    public void expandOne(int[] rows) {
        for (int r : rows) {
            expandNodes.add(rowId(r));
        }
        client("expandOne", Arrays.toString(rows));
    }

    public void collapseOne(int[] rows) {
        for (int r : rows) {
            expandNodes.remove(rowId(r));
        }
        client("collapseOne", Arrays.toString(rows));
    }
}
