// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.model): CalCommonDim.
package kd.epm.epbs.business.formula.model;

public class CalCommonDim {
}
