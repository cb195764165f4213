/*
 * Lays the table's rows and columns into the sheet and fills in its data cells. firstPage and
 * nextPage build the column member combinations and one page of row combinations through
 * TableMemberHelper and TableMemberPageHelper. buildRowColHeader then writes each combination as a
 * head object and its header texts into the sheet. updateCellValues reads the header objects back
 * from the sheet, so it needs the headers written first. For each data cell it sums the value
 * field over the stored data rows that match the cell's members.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;

/** Lays the table's rows and columns into the sheet headers and computes the data cells from the stored rows. */
public class TableAreaHelper {

    /**
     * Starts paging at the first row with a new page, which gets a new more id.
     */
    public static TableAreaResult firstPage(TableRunningParam p, boolean onlyValid) {
        TableAreaResult result = new TableAreaResult();
        result.getColSingleMembers().addAll(TableMemberHelper.combine(p, p.getColDims(), onlyValid));
        List<List<CellMember>> rows = TableMemberHelper.combine(p, p.getRowDims(), onlyValid);
        // combine returns an empty list when there are no row fields, so this check also keeps
        // get(0) from running on an empty field list.
        if (!rows.isEmpty()) {
            // The "more" row is filed under the first row field and marked at column 0.
            TableMemberPageHelper.page(p, rows, TableMemberPageHelper.newPage(p), result, p.getRowDims().get(0), 0);
        }
        return result;
    }

    /**
     * Continues from pageInfo.start. The row combinations are computed again in full, so the data
     * must not change between pages or the rows will shift.
     */
    public static TableAreaResult nextPage(TableRunningParam p, TablePageInfo pageInfo, boolean onlyValid) {
        TableAreaResult result = new TableAreaResult();
        // Every page rebuilds all column combinations; only rows are paged.
        result.getColSingleMembers().addAll(TableMemberHelper.combine(p, p.getColDims(), onlyValid));
        TableMemberPageHelper.page(p, TableMemberHelper.combine(p, p.getRowDims(), onlyValid), pageInfo, result, p.getRowDims().get(0), 0);
        return result;
    }

    /** A member of a field by number; the value-field pseudo-field gives a metric member. */
    public static CellMember member(TableRunningParam p, String field, String number) {
        // A metric member is looked up among the selected value fields so it keeps its metric
        // mark. An unknown number falls through to a plain member.
        if (RDAnalysisServiceHelper.getMetricFieldNumber().equals(field)) {
            for (CellMember m : p.getSelectedMembers().get(field)) {
                if (m.getNumber().equals(number)) {
                    return m;
                }
            }
        }
        return TableMemberHelper.createMember(p, field, number, null);
    }

    /** The flag of a member's header cell: its field and the members of its whole row or column. */
    static String flag(List<CellMember> row, String field) {
        // Example: field "org" on a row [A, M1] gives "org@A|M1|". The same row always gets the
        // same flag when headers are rebuilt, unlike a random flag.
        StringBuilder sb = new StringBuilder(field).append('@');
        for (CellMember m : row) {
            sb.append(m.getNumber()).append('|');
        }
        return sb.toString();
    }

    /**
     * Writes one header object per member list from index start on (isInit: a new header, the
     * objects before start stay empty for the other header's rows or columns) and the header texts
     * into the sheet; returns how many were written.
     */
    public static int buildRowColHeader(TableInput tableInput, List<List<CellMember>> members, boolean isRow, int start, boolean isInit) {
        AnalysisSheet sheet = tableInput.getSheet();
        TableRunningParam p = tableInput.getRunningParam();
        List<String> dims = isRow ? p.getRowDims() : p.getColDims();
        Header header = sheet.getHeader(isRow);
        // Row header objects are indexed by sheet row. The empty objects before start fill the
        // positions that sit beside the other header's band.
        if (isInit) {
            header.setDimNums(new ArrayList<>(dims));
            header.clear();
            for (int i = 0; i < start; i++) {
                header.get(i, true);
            }
        }
        String style = p.getAdanalyticsSavaDto().getHeadAreaDto().getDisplayStyle();
        for (int i = 0; i < members.size(); i++) {
            HeadObject o = header.get(start + i, true);
            // A reused head object is emptied first, so it keeps no fields from an earlier layout.
            o.getAllMemberMap().clear();
            List<CellMember> row = members.get(i);
            for (CellMember m : row) {
                // Metric members are stored under the pseudo-field, so it must appear in dims for
                // the text to get a column or row.
                String field = m.isMetric() ? RDAnalysisServiceHelper.getMetricFieldNumber() : m.getFieldNumber();
                RelationHeadVo vo = RelationHeadVoHelper.getRDHeaderVo(m);
                // Replaces the random flag from getRDHeaderVo with the stable row flag.
                vo.getDimMember().setCellFlag(flag(row, field));
                o.addMember(field, vo);
                int d = dims.indexOf(field);
                // The "more" text is written without the display style.
                String text = SpreadStyleHelper.headText(vo.getDimMember(), m.isMore() ? null : style);
                vo.getDimMember().setMsv(text);
                (isRow ? sheet.getCell(start + i, d) : sheet.getCell(d, start + i)).setValue(text);
            }
        }
        // Returns the count of lists written, which is the number of header objects used from
        // start.
        return members.size();
    }

    /**
     * Computes every data cell of the sheet: the sum of the value field over the stored rows that
     * fit the cell's row, column and page members, in the chosen unit; returns the cells as r, c, v.
     */
    public static List<Map<String, Object>> updateCellValues(TableInput tableInput, TableAreaResult result) {
        AnalysisSheet sheet = tableInput.getSheet();
        TableRunningParam p = tableInput.getRunningParam();
        // An unset or unknown unit falls back to YUAN.
        AmountUnitEnum unit = AmountUnitEnum.getAmountUnitEnum(p.getAdanalyticsSavaDto().getHeadAreaDto().getUnit(), AmountUnitEnum.YUAN);
        List<Map<String, Object>> values = new ArrayList<>();
        int rowDims = sheet.getRowHeader().getDimNums().size();
        int colDims = sheet.getColHeader().getDimNums().size();
        // Data cells start below the column header band and right of the row header band, and run
        // to the largest header sizes.
        for (int r = colDims; r < sheet.getMaxRowHeaderSize(); r++) {
            for (int c = rowDims; c < sheet.getMaxColHeaderSize(); c++) {
                List<CellMember> members = new ArrayList<>();
                // The first value field is the default. A metric member in the row or column
                // header replaces it; with neither, the cell is skipped.
                String metric = p.getMetricFields().isEmpty() ? null : p.getMetricFields().get(0);
                boolean ok = true;
                // A cell needs both a row and a column head object; a missing or empty one skips
                // the cell.
                for (HeadObject o : new HeadObject[] {sheet.getRowHeader().get(r, false), sheet.getColHeader().get(c, false)}) {
                    if (o == null || o.size() == 0) {
                        ok = false;
                        break;
                    }
                    for (IHeadVo vo : o.getAllMemberMap().values()) {
                        // Assumes every header value is relation-model, as buildRowColHeader
                        // writes it.
                        RelationHeadVo rv = (RelationHeadVo) vo;
                        // "More" rows and columns get no value.
                        ok &= !rv.isPage();
                        if (rv.isMetric()) {
                            metric = rv.getDimMember().getNumber();
                        } else {
                            // Only the field and number are needed, because fits matches on those.
                            members.add(new CellMember(rv.getFieldNumber(), null, rv.getDimMember().getNumber(), null));
                        }
                    }
                }
                if (!ok || metric == null) {
                    continue;
                }
                // Null until some row matches, so a cell with no data stays blank instead of
                // showing 0.
                BigDecimal sum = null;
                for (Map<String, Object> row : p.getDataRows()) {
                    Object v = row.get(metric);
                    if (v != null && TableMemberHelper.fits(p, row, members)) {
                        // Example: matching values 10 and "2.5" sum to 12.5. A value that is not a
                        // number throws NumberFormatException.
                        sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(String.valueOf(v)));
                    }
                }
                Object shown = sum == null ? null : SpreadStyleHelper.getValByAmountUnit(unit, sum);
                sheet.getCell(r, c).setValue(shown);
                // The unscaled sum is kept on the cell apart from the unit-scaled value shown.
                sheet.getCell(r, c).setUserObject("amount", sum);
                // Each changed cell is reported as r, c and the shown value v.
                Map<String, Object> cell = new HashMap<>(4);
                cell.put("r", r);
                cell.put("c", c);
                cell.put("v", shown);
                values.add(cell);
            }
        }
        return values;
    }
}
