// Stand-in for the maker's base-service module (kd.epm.epbs.common): class BinaryOperationExpr.
package kd.epm.epbs.common.formula.expr;

public class BinaryOperationExpr {
}
