/*
 * Locates the data block of an analysis sheet from the number of header dimensions on each axis
 * and the maximum header sizes, which are reduced by one before going to RangeWindow.
 */
package kd.epm.emr.business.adanalytics.spreadv2.base;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;

/** Positions on the analysis sheet. */
public class TableSheetHelper {

    /** The data block of the sheet: below the column headers and right of the row headers. */
    public static RangeWindow createRangeWindow(AnalysisSheet sheet) {
        int colDims = sheet.getColHeader().getDimNums().size();
        int rowDims = sheet.getRowHeader().getDimNums().size();
        return new RangeWindow(colDims, sheet.getMaxRowHeaderSize() - 1, rowDims, sheet.getMaxColHeaderSize() - 1);
    }
}
