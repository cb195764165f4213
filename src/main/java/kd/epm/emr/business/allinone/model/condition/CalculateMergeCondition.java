/*
 * Adds nothing to MergeCondition; only its type marks a calculation.
 */
package kd.epm.emr.business.allinone.model.condition;

/** The condition of a merge calculation task. */
public class CalculateMergeCondition extends MergeCondition {
    private static final long serialVersionUID = 1L;
}
