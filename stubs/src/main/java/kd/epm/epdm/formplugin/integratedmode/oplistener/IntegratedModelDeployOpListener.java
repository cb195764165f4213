// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.integratedmode.oplistener): IntegratedModelDeployOpListener.
package kd.epm.epdm.formplugin.integratedmode.oplistener;

public class IntegratedModelDeployOpListener {
}
