/*
 * Holds the list of scopes one float range is built from; the list is final and the getter returns
 * it live, so callers add scopes through it.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The header cells (scopes) one float range is built from. */
public class FloatPartition implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IScopeInfo> rowColScopeInfos = new ArrayList<>();

    public List<IScopeInfo> getRowColScopeInfos() { return rowColScopeInfos; }
}
