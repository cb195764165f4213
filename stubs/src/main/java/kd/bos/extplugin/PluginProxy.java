// Stand-in for the host platform (kd.bos): extension plug-in proxy.
package kd.bos.extplugin;

public class PluginProxy<T> {
}
