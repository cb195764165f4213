/*
 * Keeps a header's dimension keys and a list of HeadObjects by position. get with create grows the
 * list so that the object at slot i always has index i. iteratorObjects clamps its range to the
 * objects that exist. clear drops the objects but keeps dimNums.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The row (or column) header of an analysis sheet: the dimensions it has and one HeadObject per row. */
public class Header implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> dimNums = new ArrayList<>();
    private final List<HeadObject> objects = new ArrayList<>();

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public List<HeadObject> getObjects() {
        return objects;
    }

    /** The i-th head object; when missing it is created (with those before it) only if create is true, else null. */
    public HeadObject get(int i, boolean create) {
        if (i < objects.size()) {
            return objects.get(i);
        }
        if (!create) {
            return null;
        }
        // Fills every gap: asking for 5 on an empty list adds objects 0 to 5, each built with its
        // own position.
        while (objects.size() <= i) {
            objects.add(new HeadObject(objects.size()));
        }
        return objects.get(i);
    }

    /** Calls action for the head objects from start to end (inclusive) that exist. */
    public void iteratorObjects(int start, int end, Consumer<HeadObject> action) {
        // Example: start -2 and end 9 over 4 objects visits 0 to 3, and a start past the end
        // visits nothing.
        for (int i = Math.max(0, start); i <= end && i < objects.size(); i++) {
            action.accept(objects.get(i));
        }
    }

    public void clear() {
        objects.clear();
    }
}
