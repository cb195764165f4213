// Stand-in for the maker's base-service module (kd.epm.epbs.common): dates as the OLAP store keeps them ("yyyy-MM-dd HH:mm:ss").
package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.util.Date;

public class OlapDateUtils {

    public static Date olapDateToDate(String s) {
        try {
            return DateTimeUtils.parseDate(s);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static Date getDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        return o == null ? null : olapDateToDate(o.toString());
    }

    public static String getOlapDateString(Object o) {
        Date d = getDate(o);
        return d == null ? (o == null ? null : o.toString()) : DateTimeUtils.format(d);
    }
}
