/*
 * Writes the context's measures into the trace sheet under the header row, one row each. Columns 0
 * to 2 hold the measure number, its value, and SUM or DETAIL. Every write also goes into
 * cellValues through put, which ExpandRowsStrategy uses as well.
 */
package kd.epm.emr.business.datatrace.strategy;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormContext;
import kd.epm.emr.business.datatrace.utils.DataTraceOriginHelper;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;

/**
 * Fills the trace sheet: one row per traced measure (from row 1) with the measure, its value, how it
 * was reached (summed over a scope or one detail value) and the member of each header field (from column 3).
 */
public class RefreshDataStrategy implements DatatraceFormEventStrategy {
    @Override
    public String execute(DatatraceFormContext context) {
        List<DataTraceLinkParams.Measure> measures = context.getMeasureList();
        if (measures == null || measures.isEmpty()) {
            return "";
        }
        ISheet sheet = context.getSheet();
        List<Map<String, Object>> cellValues = context.getCellValues();
        // Row 0 is the header row, so the measures start at row 1.
        int row = 1;
        for (DataTraceLinkParams.Measure measure : measures) {
            put(sheet, cellValues, row, 0, measure.getMeasureNumber());
            put(sheet, cellValues, row, 1, measure.getMeasureValue());
            // A row is SUM when the measure has its own scope, or when the context has any sum
            // filters.
            boolean sum = measure.getFieldScope() != null || !context.getSumFilterMemberMap().isEmpty();
            put(sheet, cellValues, row, 2, sum ? "SUM" : "DETAIL");
            Map<String, Object> members = measure.getCommonMemberMap();
            // a detail value written by a report save links to its origin
            Map<String, Object> all = new java.util.HashMap<>(context.getFilterMemberMap());
            if (members != null) {
                all.putAll(members);
            }
            // A SUM row is never looked up. When a DETAIL row finds no origin, its value cell is
            // left unmarked.
            String traceInfo = sum ? null : DataTraceOriginHelper.traceInfo(context.getModelId(), context.getBizModelId(), all);
            if (traceInfo != null) {
                sheet.getCell(row, 1).setUserObject("isHyperLink", "true");
                sheet.getCell(row, 1).setUserObject("traceInfo", traceInfo);
            }
            // Columns from 3 on are filled only when their header cell carries a "number". The
            // measure's member takes precedence over the context filter. A cell with no member
            // from either is left as it was.
            for (int col = 3; col < sheet.getMaxColumnCount(); col++) {
                Object number = sheet.getCell(0, col).getUserObject("number");
                if (number == null) {
                    continue;
                }
                Object member = members == null ? null : members.get(number.toString());
                if (member == null) {
                    member = context.getFilterMemberMap().get(number.toString());
                }
                if (member != null) {
                    put(sheet, cellValues, row, col, member);
                }
            }
            row++;
        }
        return "";
    }

    /**
     * This updates the cell first and then records the same row, column and value, so the client
     * and the server sheet stay in step.
     */
    static void put(ISheet sheet, List<Map<String, Object>> cellValues, int row, int col, Object value) {
        Cell cell = sheet.getCell(row, col);
        cell.setValue(value);
        if (cellValues != null) {
            cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(row, col, value));
        }
    }
}
