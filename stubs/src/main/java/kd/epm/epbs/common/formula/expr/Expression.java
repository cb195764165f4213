// Stand-in for the maker's base-service module (kd.epm.epbs.common): a node of a parsed formula.
package kd.epm.epbs.common.formula.expr;

import java.io.Serializable;

public abstract class Expression implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Writes the formula text of this node; ctx is unused by plain nodes. */
    public abstract void output(StringBuffer sb, Object ctx);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb, null);
        return sb.toString();
    }
}
