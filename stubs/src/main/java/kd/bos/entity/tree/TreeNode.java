// Stand-in for the host platform (kd.bos): a node of a tree view: id, parent id, text and child nodes.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class TreeNode implements java.io.Serializable {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private String type;
    private String color;
    private String longText;
    private String icon;
    private boolean disabled;
    private boolean isOpened;
    private Boolean leaf;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The child nodes, or null when none was added. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setIsOpened(Boolean isOpened) {
        this.isOpened = Boolean.TRUE.equals(isOpened);
    }

    /** A leaf: marked so, or without children. */
    public boolean isLeaf() {
        return leaf != null ? leaf : children == null || children.isEmpty();
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** This node or the first descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Visits the descendants down to the given depth (children are depth 1). */
    public void iterate(int depth, Consumer<TreeNode> visitor) {
        if (depth <= 0 || children == null) {
            return;
        }
        for (TreeNode c : new ArrayList<>(children)) {
            visitor.accept(c);
            c.iterate(depth - 1, visitor);
        }
    }

    /** The node (and its children) as the client gets it. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("parentid", parentid);
        m.put("text", text);
        m.put("longText", longText);
        m.put("color", color);
        m.put("icon", icon);
        m.put("disabled", disabled);
        m.put("isOpened", isOpened);
        m.put("leaf", isLeaf());
        if (children != null) {
            List<Object> cs = new ArrayList<>();
            for (TreeNode c : children) {
                cs.add(c.toMap());
            }
            m.put("children", cs);
        }
        return m;
    }
}
