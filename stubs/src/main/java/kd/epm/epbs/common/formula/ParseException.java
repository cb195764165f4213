// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ParseException.
package kd.epm.epbs.common.formula;

public class ParseException extends Exception {
}
