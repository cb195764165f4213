// Stand-in for the maker's base-service module (kd.epm.epbs.common): separators used in texts.
package kd.epm.epbs.common.constant;

public class SystemSeparator {

    /** Between a number and a name. */
    public static final String NAME_AND_NUMBER = " ";
}
