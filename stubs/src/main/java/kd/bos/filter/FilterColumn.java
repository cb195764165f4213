// Stand-in for the host platform (kd.bos): filter column.
package kd.bos.filter;

public class FilterColumn {
}
