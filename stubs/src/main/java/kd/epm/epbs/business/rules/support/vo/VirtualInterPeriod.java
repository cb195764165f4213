// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.vo): the virtual inter-period field of config rules.
package kd.epm.epbs.business.rules.support.vo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VirtualInterPeriod {
    public static final List<String> INTER_PERIOD_NUMBERS = Collections.unmodifiableList(Arrays.asList("interperiod", "finterperiod"));

    /** Data tables name columns with an "f" prefix, other sources do not. */
    public static String getInterPeriodNumber(String modelType) {
        return "DataTable".equalsIgnoreCase(modelType) ? INTER_PERIOD_NUMBERS.get(1) : INTER_PERIOD_NUMBERS.get(0);
    }
}
