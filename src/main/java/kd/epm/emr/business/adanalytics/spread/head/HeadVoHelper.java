/*
 * Maps a sheet coordinate to the header cell it shows and tests whether a header row or column is
 * a paging "more" entry. getHeadExDto decides from the number of row and column header fields
 * whether (r, c) lies in the row header band, the column header band, or neither. It then looks
 * the head object up by sheet row or sheet column and returns it with the field and member found
 * there.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.util.List;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;

/** Finds the header behind a sheet cell. */
public class HeadVoHelper {

    /**
     * The header cell at (r, c): a row header cell (left of the data, below the column headers) or a
     * column header cell (above the data, right of the row headers); null elsewhere.
     */
    public static HeadExDto getHeadExDto(int r, int c, AnalysisSheet sheet) {
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        boolean isRow;
        HeadObject o;
        String dim;
        // Example with 2 row fields and 1 column field: (3, 1) is a row header cell for
        // rowDims[1]; (0, 4) is a column header cell for colDims[0]; (0, 0) is the corner and
        // gives null.
        if (c < rowDims.size() && r >= colDims.size()) {
            isRow = true;
            // Row header objects are indexed by sheet row, and column header objects by sheet
            // column.
            o = sheet.getRowHeader().get(r, false);
            dim = rowDims.get(c);
        } else if (r < colDims.size() && c >= rowDims.size()) {
            isRow = false;
            o = sheet.getColHeader().get(c, false);
            dim = colDims.get(r);
        } else {
            return null;
        }
        // A missing head object still yields a HeadExDto, with null head object and members;
        // getChildMemsBySelect treats that as nothing to expand.
        IHeadVo vo = o == null ? null : o.getSingleDimMember(dim);
        return new HeadExDto(r, c, isRow, o, dim, vo, MutilHeadVoHelper.getMember(o, dim, true));
    }

    /** Whether the head object is a "more" row or column (it stands for the next page). */
    public static boolean isMoreCells(HeadObject headObject) {
        if (headObject != null) {
            for (IHeadVo vo : headObject.getAllMemberMap().values()) {
                if (vo instanceof RelationHeadVo && ((RelationHeadVo) vo).isPage()) {
                    return true;
                }
            }
        }
        return false;
    }
}
