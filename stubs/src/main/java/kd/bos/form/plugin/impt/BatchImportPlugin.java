// Stand-in for the host platform (kd.bos): the plug-in of the host's batch import page.
package kd.bos.form.plugin.impt;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Import plug-ins derive from it; the import page is opened with them as its plug-ins. */
public class BatchImportPlugin extends AbstractFormPlugin {
}
