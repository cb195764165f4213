/*
 * Two string constants only; the class has no methods and no state.
 */
package kd.epm.emr.common.report.constant;

/** Keys of the row/column dimension member maps of a report cell. */
public class DimMemberConstant {
    public static final String R_DIM = "r_dim";
    public static final String C_DIM = "c_dim";
}
