// Stand-in for the host platform (kd.bos): the configured field of a list column.
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
