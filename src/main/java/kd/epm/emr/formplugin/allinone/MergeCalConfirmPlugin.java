/*
 * Declares a list plugin that adds nothing to AbstractEmrBaseListPlugin.
 */
package kd.epm.emr.formplugin.allinone;

import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;

public class MergeCalConfirmPlugin extends AbstractEmrBaseListPlugin {
}
