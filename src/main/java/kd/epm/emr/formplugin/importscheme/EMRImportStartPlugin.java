/*
 * Reuses the inherited import-start behaviour unchanged, adding no members.
 */
package kd.epm.emr.formplugin.importscheme;

import kd.epm.epdm.formplugin.importscheme.EPDMImportStartPlugin;

public class EMRImportStartPlugin extends EPDMImportStartPlugin {
}
