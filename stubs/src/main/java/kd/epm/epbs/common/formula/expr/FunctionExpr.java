// Stand-in for the maker's base-service module (kd.epm.epbs.common): a function call in a formula, e.g. SUM(A1, 2).
package kd.epm.epbs.common.formula.expr;

import java.util.ArrayList;
import java.util.List;

public class FunctionExpr extends Expression {

    private static final long serialVersionUID = 1L;
    private final String funcionName;
    private final List<Expression> params;

    public FunctionExpr(String funcionName, List<Expression> params) {
        this.funcionName = funcionName;
        this.params = params == null ? new ArrayList<>() : params;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Expression> getParams() {
        return params;
    }

    @Override
    public void output(StringBuffer sb, Object ctx) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            params.get(i).output(sb, ctx);
        }
        sb.append(')');
    }
}
