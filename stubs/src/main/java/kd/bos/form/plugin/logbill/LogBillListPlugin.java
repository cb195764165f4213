// Stand-in for the host platform (kd.bos): the list plug-in of the host's operation-log lists.
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

/** Log lists derive from it and use the list events of AbstractListPlugin. */
public class LogBillListPlugin extends AbstractListPlugin {
}
