/*
 * Immutable description of one header cell of the sheet. It records the cell position, whether it
 * belongs to the row header, the head object and dimension number there, the header view object
 * and the member that expands or collapses. It is not serializable, so it is built fresh when a
 * header cell is examined.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;

/** A header cell of the sheet: where it is, its head object, dimension and member. */
public class HeadExDto {
    /**
     * All fields are final and set once by the constructor, so a changed header needs a new
     * instance.
     */
    private final int rowIndex;
    private final int colIndex;
    private final boolean row;
    private final HeadObject headObject;
    private final String dimNumber;
    private final IHeadVo headVo;
    private final MutilHeadVo expandHeadVo;

    public HeadExDto(int rowIndex, int colIndex, boolean row, HeadObject headObject, String dimNumber, IHeadVo headVo, MutilHeadVo expandHeadVo) {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.row = row;
        this.headObject = headObject;
        this.dimNumber = dimNumber;
        this.headVo = headVo;
        this.expandHeadVo = expandHeadVo;
    }

    public int getRowIndex() { return rowIndex; }
    public int getColIndex() { return colIndex; }
    /**
     * Returns the same flag as isRow; both accessors exist side by side.
     */
    public boolean getRow() { return row; }
    public boolean isRow() { return row; }
    public HeadObject getHeadObject() { return headObject; }
    public String getDimNumber() { return dimNumber; }
    public IHeadVo getHeadVo() { return headVo; }
    /** The member that expands or collapses (the dimension member of a field), or null. */
    public MutilHeadVo getExpandHeadVo() { return expandHeadVo; }
}
