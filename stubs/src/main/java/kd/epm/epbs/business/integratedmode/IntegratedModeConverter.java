// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): IntegratedModeConverter.
package kd.epm.epbs.business.integratedmode;

public class IntegratedModeConverter {
}
