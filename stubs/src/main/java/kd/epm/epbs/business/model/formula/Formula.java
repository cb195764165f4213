// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.formula): Formula.
package kd.epm.epbs.business.model.formula;

public class Formula {
}
