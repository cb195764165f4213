// Stand-in for the host platform (kd.bos): change state of an entity row.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean bizChanged;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
