// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.integratedmode): IntegratedModeDesignPlugin.
package kd.epm.epdm.formplugin.integratedmode;

public class IntegratedModeDesignPlugin {
}
