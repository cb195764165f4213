/*
 * Adds no members, so all behavior comes from the inherited value edit plugin.
 */
package kd.epm.emr.formplugin.enumman;

import kd.epm.epbs.formplugin.model.enumman.EnumValueEditPlugin;

public class EmrEnumValueEditPlugin extends EnumValueEditPlugin {
}
