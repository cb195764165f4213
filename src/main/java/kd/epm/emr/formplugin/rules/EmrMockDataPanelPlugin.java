/*
 * Report form plugin that adds nothing to EpbsAbstractReportFormPlugin and relies entirely on its
 * behaviour.
 */
package kd.epm.emr.formplugin.rules;

import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;

public class EmrMockDataPanelPlugin extends EpbsAbstractReportFormPlugin {
}
