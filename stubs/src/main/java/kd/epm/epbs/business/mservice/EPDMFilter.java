// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): a data platform filter (conditions joined by and).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class EPDMFilter implements Serializable {
    private final List<Object[]> conditions = new ArrayList<>();

    public EPDMFilter(String field, String compare, Object value) {
        conditions.add(new Object[]{field, compare, value});
    }

    public EPDMFilter and(EPDMFilter other) {
        if (other != null) {
            conditions.addAll(other.conditions);
        }
        return this;
    }

    /** The conditions as one QFilter; lowerField makes the field names lower case. */
    public QFilter toQFilter(boolean lowerField) {
        QFilter result = null;
        for (Object[] c : conditions) {
            String field = lowerField ? c[0].toString().toLowerCase() : c[0].toString();
            QFilter f = new QFilter(field, c[1].toString(), c[2]);
            result = result == null ? f : result.and(f);
        }
        return result;
    }
}
