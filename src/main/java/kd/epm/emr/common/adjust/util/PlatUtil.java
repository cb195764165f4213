/*
 * Runs the caller's work inside a required transaction named emr_executeWithTX and marks it for
 * rollback on any unchecked failure before rethrowing.
 */
package kd.epm.emr.common.adjust.util;

import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/** Runs work the way the platform wants it run. */
public class PlatUtil {

    /** Runs the work in one transaction (joining a running one); any failure rolls it back and is thrown on. */
    public static void executeWithTX(Consumer<TXHandle> work) {
        // The handle is closed on every path, after any rollback mark has been set.
        try (TXHandle tx = TX.required("emr_executeWithTX")) {
            try {
                work.accept(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
