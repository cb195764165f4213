// Stand-in for the host platform (kd.bos): change state of an entity row.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean bizChanged;
    private final java.util.Set<Integer> changedOrdinals = new java.util.HashSet<>();

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
        if (!bizChanged) {
            changedOrdinals.clear();
        }
    }

    /** Marks one property (by ordinal) changed or not; the row counts as changed while any property does. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            changedOrdinals.add(ordinal);
        } else {
            changedOrdinals.remove(ordinal);
        }
        bizChanged = !changedOrdinals.isEmpty();
    }
}
