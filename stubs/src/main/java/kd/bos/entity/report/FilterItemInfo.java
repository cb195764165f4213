// Stand-in for the host platform (kd.bos): report filter item.
package kd.bos.entity.report;

public class FilterItemInfo {
}
