// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): mdModelExt.
package kd.epm.epbs.business.integratedmode;

public class mdModelExt {
}
