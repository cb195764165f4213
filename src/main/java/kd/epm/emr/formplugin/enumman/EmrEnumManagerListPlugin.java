/*
 * Adds no members, so all behavior comes from the inherited manager list plugin.
 */
package kd.epm.emr.formplugin.enumman;

import kd.epm.epbs.formplugin.model.enumman.EnumManagerListPlugin;

public class EmrEnumManagerListPlugin extends EnumManagerListPlugin {
}
