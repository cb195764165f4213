/*
 * Stores on a spread cell, as a user object under one fixed key, the number of the enum item the
 * cell shows.
 */
package kd.epm.emr.common.spread.util;

import kd.epm.emr.common.spread.sheet.Cell;

/** What the report pages keep on a cell besides its value. */
public class CellUserObjectHelper {
    /** Key of the number of the enum item an enum cell shows (its value is the item's text). */
    public static final String ENUM_NUMBER = "enumnumber";

    /**
     * Pass the item's number, not its text; the cell's value is not touched here.
     */
    public static void setUserObjectForEnumCell(Cell cell, String number) {
        cell.setUserObject(ENUM_NUMBER, number);
    }
}
