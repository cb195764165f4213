/*
 * Immutable key over an ordered list of Long ids. create copies the caller's list, so later
 * changes to that list don't alter a key already stored in a map. Equality and hashing follow list
 * order, so [1, 2] and [2, 1] are different keys.
 */
package kd.epm.emr.business.report.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A key made of several ids (template, entity, currency, ...), equal when all ids are equal. */
public final class MemberGroupKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Long> ids;

    private MemberGroupKey(List<Long> ids) {
        this.ids = ids;
    }

    public static MemberGroupKey create(List<Long> ids) {
        return new MemberGroupKey(new ArrayList<>(ids));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberGroupKey && ids.equals(((MemberGroupKey) o).ids);
    }

    @Override
    public int hashCode() { return ids.hashCode(); }

    @Override
    public String toString() { return ids.toString(); }
}
