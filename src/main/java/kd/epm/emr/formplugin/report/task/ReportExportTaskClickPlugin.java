/*
 * Adds nothing of its own, so all task click behaviour comes from CommonTaskClickPlugin.
 */
package kd.epm.emr.formplugin.report.task;

import kd.epm.epbs.common.util.job.CommonTaskClickPlugin;

public class ReportExportTaskClickPlugin extends CommonTaskClickPlugin {

}
