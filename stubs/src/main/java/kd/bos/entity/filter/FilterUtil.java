// Stand-in for the host platform (kd.bos): filter helpers.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    /** Both filters joined by "and" (either may be null). */
    public static QFilter combineFilter(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : a.and(b);
    }
}
