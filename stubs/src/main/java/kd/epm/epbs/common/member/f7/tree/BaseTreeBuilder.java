// Stand-in for the maker's base-service module (kd.epm.epbs.common): registers tree listeners.
package kd.epm.epbs.common.member.f7.tree;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class BaseTreeBuilder {

    public static void registerNodeListener(TreeView treeView, TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(TreeView treeView, TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }
}
