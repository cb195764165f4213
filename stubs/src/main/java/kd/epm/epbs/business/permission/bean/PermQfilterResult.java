// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): a permission as a filter.
package kd.epm.epbs.business.permission.bean;

import kd.bos.orm.query.QFilter;

public class PermQfilterResult {
    private final boolean hasAllPerm;
    private final QFilter qFilter;

    public PermQfilterResult(boolean hasAllPerm, QFilter qFilter) {
        this.hasAllPerm = hasAllPerm;
        this.qFilter = qFilter;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public QFilter qFilter() {
        return qFilter;
    }
}
