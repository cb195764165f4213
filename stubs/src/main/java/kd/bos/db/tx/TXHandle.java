// Stand-in for the host platform (kd.bos): a transaction over the in-memory store; a rollback puts back the rows it started with.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? Store.get().snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(this, outer);
        if (outer == null && rollback) {
            Store.get().restore(snapshot);
        }
    }
}
