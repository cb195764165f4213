// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): EpbsIntegratedModelHelper.
package kd.epm.epbs.business.integratedmode;

public class EpbsIntegratedModelHelper {
}
