// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.bean): rows a user may use.
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

public class PermCollectionResult {
    private final boolean hasAllPerm;
    private final Collection<Long> collection;

    public PermCollectionResult(boolean hasAllPerm, Collection<Long> collection) {
        this.hasAllPerm = hasAllPerm;
        this.collection = collection;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Collection<Long> getCollection() {
        return collection;
    }
}
