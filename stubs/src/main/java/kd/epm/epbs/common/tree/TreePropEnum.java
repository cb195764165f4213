// Stand-in for the maker's base-service module (kd.epm.epbs.common): switches of a tree view set from a tree context.
package kd.epm.epbs.common.tree;

public enum TreePropEnum {
    TREEVIEW_RootVisible, TREEVIEW_Multi, TREENODE_CanSelectRoot, DEFAULT_SELECT_ROOT
}
