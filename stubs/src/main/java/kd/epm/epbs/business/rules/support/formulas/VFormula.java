// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): VFormula.
package kd.epm.epbs.business.rules.support.formulas;

public class VFormula implements IFormula {
}
