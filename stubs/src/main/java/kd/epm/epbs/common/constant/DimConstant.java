// Stand-in for the maker's base-service module (kd.epm.epbs.common): dimension constants.
package kd.epm.epbs.common.constant;

public class DimConstant {

    /** The number of the measure (metric) dimension. */
    public static final String MEASURE_KEY = "Metric";
}
