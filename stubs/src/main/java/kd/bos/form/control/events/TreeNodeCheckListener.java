// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener extends java.util.EventListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
