// Stand-in for the host platform (kd.bos): rows of a list, read from the store.
package kd.bos.mvc.list;

public class ListDataProvider {
}
