// Stand-in for the maker's base-service module (kd.epm.epbs.common): a formula that cannot be parsed.
package kd.epm.epbs.common.formula;

public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
