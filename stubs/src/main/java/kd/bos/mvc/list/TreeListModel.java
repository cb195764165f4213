// Stand-in for the host platform (kd.bos): tree list model.
package kd.bos.mvc.list;

public class TreeListModel {
}
