// Stand-in for the host platform (kd.bos): a list column whose text the plug-ins fill in (packageData).
package kd.bos.list;

public class DynamicTextListColumn extends AbstractListColumn {
}
