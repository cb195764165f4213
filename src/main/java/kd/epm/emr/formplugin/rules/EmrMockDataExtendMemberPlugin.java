/*
 * Form plugin with no behaviour of its own; all handling comes from AbstractEmrBaseFormPlugin.
 */
package kd.epm.emr.formplugin.rules;

import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class EmrMockDataExtendMemberPlugin extends AbstractEmrBaseFormPlugin {
}
