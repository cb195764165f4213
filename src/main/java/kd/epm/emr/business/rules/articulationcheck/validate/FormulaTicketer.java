/*
 * Serializable holder of one list; getItems hands out the live list itself, so callers add items
 * to it directly.
 */
package kd.epm.emr.business.rules.articulationcheck.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a formula page checks a formula against: the items it may refer to. */
public class FormulaTicketer<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }
}
