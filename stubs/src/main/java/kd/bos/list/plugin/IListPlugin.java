// Stand-in for the host platform (kd.bos): list plug-in.
package kd.bos.list.plugin;

import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
}
