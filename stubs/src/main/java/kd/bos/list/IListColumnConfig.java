// Stand-in for the host platform (kd.bos): list column config.
package kd.bos.list;

public interface IListColumnConfig {
}
