// Stand-in for the host platform (kd.bos): list column.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
