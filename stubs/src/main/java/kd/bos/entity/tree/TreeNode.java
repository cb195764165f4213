// Stand-in for the host platform (kd.bos): tree node.
package kd.bos.entity.tree;

public class TreeNode implements java.io.Serializable {
}
