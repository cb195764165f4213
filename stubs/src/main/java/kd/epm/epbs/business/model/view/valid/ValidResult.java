// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.valid): errors found while checking imported data.
package kd.epm.epbs.business.model.view.valid;

import java.util.ArrayList;
import java.util.List;

public class ValidResult<T> {
    private final List<T> errors = new ArrayList<>();

    public void addError(T error) {
        errors.add(error);
    }

    public boolean isOk() {
        return errors.isEmpty();
    }

    /** The errors, one per line; empty when there is none. */
    public String getErrMsg() {
        StringBuilder sb = new StringBuilder();
        for (T e : errors) {
            sb.append(sb.length() == 0 ? "" : "\n").append(e);
        }
        return sb.toString();
    }
}
