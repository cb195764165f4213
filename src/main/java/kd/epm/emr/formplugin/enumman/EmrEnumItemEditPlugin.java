/*
 * Adds no members, so all behavior comes from the inherited item edit plugin.
 */
package kd.epm.emr.formplugin.enumman;

import kd.epm.epbs.formplugin.model.enumman.EnumItemEditPlugin;

public class EmrEnumItemEditPlugin extends EnumItemEditPlugin {
}
