/*
 * Reuses the inherited data-model F7 behaviour unchanged, adding no members.
 */
package kd.epm.emr.formplugin.importscheme.f7;

import kd.epm.epbs.formplugin.importscheme.f7.DataModelF7Plugin;

public class EmrDataModelF7Plugin extends DataModelF7Plugin {

}
