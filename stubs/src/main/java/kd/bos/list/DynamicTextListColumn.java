// Stand-in for the host platform (kd.bos): list column with a dynamic text.
package kd.bos.list;

public class DynamicTextListColumn extends AbstractListColumn {
}
