/*
 * Declares an empty form plugin that joins the EMR base form plugin with the dynamic page and base
 * function interfaces and adds no members.
 */
package kd.epm.emr.formplugin.adanalytics.relation;

import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrAdanalyticsFieldLayoutPlugin extends AbstractEmrBaseFormPlugin
        implements DynamicPage, EpbsBaseFunction {

}
