// Stand-in for the maker's base-service module (kd.epm.epbs.common): an operator between two formula parts, e.g. A1+B1.
package kd.epm.epbs.common.formula.expr;

public class BinaryOperationExpr extends Expression {

    private static final long serialVersionUID = 1L;
    private final String operator;
    private final Expression left;
    private final Expression right;

    public BinaryOperationExpr(String operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public void output(StringBuffer sb, Object ctx) {
        left.output(sb, ctx);
        sb.append(operator);
        right.output(sb, ctx);
    }
}
