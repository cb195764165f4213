// Stand-in for the host platform (kd.bos): a list plug-in of the PC client.
package kd.bos.list.plugin;

public interface IPCListPlugin extends IListPlugin {
}
