// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the entry pane of a two-pane F7; OK returns the chosen rows.
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractRightEntryF7Plugin<T> extends AbstractBaseFormPlugin implements TreeNodeClickListener {

    public static final String ENTRY = "entryentity";
    public static final String BTN_OK = "btnok";

    /** The value returned for one chosen row. */
    protected abstract T newF7SelectVO(DynamicObject dy);

    /** Fills the entry with the records under a tree node. */
    protected abstract void initEntryData(String nodeId);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        TreeView tree = getControl(AbstractLeftTreeF7Plugin.TREE_VIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    /** With both panes on one page, a node clicked in the left tree fills the entry with its records. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getModel().deleteEntryData(ENTRY);
        initEntryData(String.valueOf(evt.getNodeId()));
    }

    /** The entry shows the records of the node clicked in the left tree (or the one the page was opened on). */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String nodeId = getView().getParentView() == null ? null
                : getView().getParentView().getPageCache().get(AbstractLeftTreeF7Plugin.FOCUS_NODE);
        if (nodeId == null) {
            nodeId = (String) getFormCustomParam("focusTreeId");
        }
        if (nodeId != null) {
            getModel().deleteEntryData(ENTRY);
            initEntryData(nodeId);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        EntryGrid grid = getControl(ENTRY);
        List<T> result = new ArrayList<>();
        for (int row : grid.getSelectRows()) {
            result.add(newF7SelectVO(getModel().getEntryRowEntity(ENTRY, row)));
        }
        getView().returnDataToParent(result);
        getView().close();
    }
}
