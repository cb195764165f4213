/*
 * Output of laying out a table area. It holds the row and column member lists and the points of
 * the "more" cells, all filled in place. It also holds the data block to fill and the paging state
 * that are set afterwards.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.epbs.common.util.Point;

/**
 * The rows and columns a table operation lays out (one member list per row or column), the "more"
 * cells (x = column, y = row offset), the data block to fill and the page the rows belong to.
 */
public class TableAreaResult {
    private final List<List<CellMember>> rowSingleMembers = new ArrayList<>();
    private final List<List<CellMember>> colSingleMembers = new ArrayList<>();
    /**
     * Final and live, so the layout code adds points here directly.
     */
    private final List<Point> moreCellPoints = new ArrayList<>();
    /**
     * Both stay null until set, so readers must handle a result with no block or no page.
     */
    private RangeWindow rangeWindow;
    private TablePageInfo pageInfo;

    public List<List<CellMember>> getRowSingleMembers() { return rowSingleMembers; }
    public List<List<CellMember>> getColSingleMembers() { return colSingleMembers; }
    public List<Point> getMoreCellPoints() { return moreCellPoints; }
    public RangeWindow getRangeWindow() { return rangeWindow; }
    public void setRangeWindow(RangeWindow rangeWindow) { this.rangeWindow = rangeWindow; }
    public TablePageInfo getPageInfo() { return pageInfo; }
    public void setPageInfo(TablePageInfo pageInfo) { this.pageInfo = pageInfo; }
}
