package kd.epm.emr.common.constant;

/** Form-wide keys of the app. */
public class EmrFormConstant {
    /** Database route of the app's tables. */
    public static final String EPM_DBROUTE = "epm";
}
