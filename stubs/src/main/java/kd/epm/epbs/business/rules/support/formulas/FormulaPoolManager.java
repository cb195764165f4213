// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): FormulaPoolManager.
package kd.epm.epbs.business.rules.support.formulas;

public class FormulaPoolManager {
}
