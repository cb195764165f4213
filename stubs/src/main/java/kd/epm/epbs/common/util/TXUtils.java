// Stand-in for the maker's base-service module (kd.epm.epbs.common): runs work in a transaction of the in-memory store.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

import standin.Store;

public class TXUtils {

    /** Runs the work; when it throws, every store change it made is undone. The argument is the transaction handle. */
    public static void required(Consumer<Object> work) {
        Object snapshot = Store.get().snapshot();
        try {
            work.accept(snapshot);
        } catch (RuntimeException | Error e) {
            Store.get().restore(snapshot);
            throw e;
        }
    }

    /** A transaction of its own; the in-memory store has one scope, so it is the same as required. */
    public static void requiresNew(Consumer<Object> work) {
        required(work);
    }
}
