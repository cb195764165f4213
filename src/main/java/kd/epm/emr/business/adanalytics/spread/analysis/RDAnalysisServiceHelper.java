/*
 * Gives the field number of the pseudo-field whose members are the value fields; they are laid out
 * in rows or columns, and header code files metric members under this number.
 */
package kd.epm.emr.business.adanalytics.spread.analysis;

/** Relation-model analysis: the pseudo-field that lays out the value fields in the rows or columns. */
public class RDAnalysisServiceHelper {

    public static String getMetricFieldNumber() {
        return "emr_metric";
    }
}
