// Stand-in for the host platform (kd.bos): PC list plug-in.
package kd.bos.list.plugin;

public interface IPCListPlugin extends IListPlugin {
}
