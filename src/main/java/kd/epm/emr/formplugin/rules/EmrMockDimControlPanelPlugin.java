/*
 * Subclass of EmrDimControlPanelPlugin with no members of its own, so it behaves exactly like its
 * parent.
 */
package kd.epm.emr.formplugin.rules;

import kd.epm.emr.formplugin.log.EmrDimControlPanelPlugin;

public class EmrMockDimControlPanelPlugin extends EmrDimControlPanelPlugin {
}
