// Stand-in for the host platform (kd.bos): import plug-in.
package kd.bos.entity.plugin;

public interface IImportPlugin {
}
