// Stand-in for the host platform (kd.bos): filters of a list.
package kd.bos.list;

public class ListFilterParameter implements java.io.Serializable {
}
