/*
 * Holds only the nested CallBackType enum: five constants naming pivot events, with no values or
 * logic.
 */
package kd.epm.emr.business.analysis.pivot.base;

/** Names of the events the pivot control sends back. */
public class PivotConstant {

    public enum CallBackType {
        EVENT_PIVOT_SAVE,
        EVENT_PIVOT_STYLE_CONDI_SAVE,
        EVENT_PIVOT_STYLE_CONDI_QUERY_ALL,
        EVENT_PIVOT_STYLE_CONDI_DELETE,
        EVENT_PIVOT_STYLE_CONDI_MODIFY
    }
}
