// Stand-in for the maker's base-service module (kd.epm.epbs.common): a list read and written by position, padded with nulls.
package kd.epm.epbs.common.util;

import java.util.ArrayList;

public class SPArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    /** null for a position past the end. */
    @Override
    public E get(int index) {
        return index < size() ? super.get(index) : null;
    }

    /** Grows the list with nulls up to the position. */
    @Override
    public E set(int index, E e) {
        while (size() <= index) {
            add(null);
        }
        return super.set(index, e);
    }
}
