// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FormulaConstant.
package kd.epm.epbs.common.constant;

public class FormulaConstant {
}
