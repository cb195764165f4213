// Stand-in for the maker's base-service module (kd.epm.epbs.common): runs work in a transaction scope (the in-memory store has none, so the work simply runs).
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

public class TXUtils {

    /** Joins the current transaction or starts one; the argument is the transaction handle. */
    public static void required(Consumer<Object> work) {
        work.accept(null);
    }

    /** Always starts a new transaction. */
    public static void requiresNew(Consumer<Object> work) {
        work.accept(null);
    }
}
