// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): IFormula.
package kd.epm.epbs.business.rules.support.formulas;

public interface IFormula {
}
