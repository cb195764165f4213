// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.express): FormulaAnalyze.
package kd.epm.epbs.business.formula.express;

public class FormulaAnalyze {
}
