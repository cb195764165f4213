// Stand-in for the host platform (kd.bos): base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
}
