// Stand-in for the host platform (kd.bos): a list column showing a field of the list's entity.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
}
