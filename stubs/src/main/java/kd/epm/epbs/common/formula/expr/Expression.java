// Stand-in for the maker's base-service module (kd.epm.epbs.common): class Expression.
package kd.epm.epbs.common.formula.expr;

public class Expression {
}
