/*
 * The contract shared by the trace sheet's actions.
 */
package kd.epm.emr.business.datatrace.strategy;

import kd.epm.emr.business.datatrace.DatatraceFormContext;

/** One action of the data-trace sheet (refresh, expand a summary, expand a calculation); returns a message for the user, empty when none. */
public interface DatatraceFormEventStrategy {
    /**
     * Implementations change the context's sheet, and its cellValues when that list is set.
     */
    String execute(DatatraceFormContext context);
}
