package kd.epm.emr.business.adanalytics.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;

/** Data of a multi-dimension analysis (first sheet version): the stored rows and the data cells computed from them. */
public class MDQADataQueryHelper {

    /** The stored rows of the model that fit the page members, field -> value. */
    public static AnalysisDataResult queryData(MemberAnalysisService service) {
        AnalysisDataResult result = new AnalysisDataResult();
        List<AnalysisDataResultRow> rows = new ArrayList<>();
        for (Map<String, Object> values : service.getRunning().getDataRows()) {
            AnalysisDataResultRow row = new AnalysisDataResultRow();
            row.setValues(new HashMap<>(values));
            rows.add(row);
        }
        result.setRows(rows);
        return result;
    }

    /**
     * Computes the data cells (of the range, else the whole sheet) as the sum of the value field
     * over the rows that fit the cell's headers, in the chosen unit (withUnit); returns r, c, v (skipEmpty: only cells with data).
     */
    public static List<Map<String, Object>> updateCellValues(SpreadInput spreadInput, AnalysisDataResult rowResult, RangeWindow range, boolean skipEmpty, boolean withUnit) {
        AnalysisSheet sheet = spreadInput.getSheet();
        TableRunningParam p = spreadInput.getService().getRunning();
        RangeWindow w = range == null ? spreadInput.getRangeWindow() : range;
        AmountUnitEnum unit = AmountUnitEnum.getAmountUnitEnum(spreadInput.getService().getParam().getHeadAreaDto().getUnit(), AmountUnitEnum.YUAN);
        List<Map<String, Object>> values = new ArrayList<>();
        for (int r = w.getRowStart(); r <= w.getRowEnd(); r++) {
            for (int c = w.getColStart(); c <= w.getColEnd(); c++) {
                List<CellMember> members = new ArrayList<>();
                String metric = p.getMetricFields().isEmpty() ? null : p.getMetricFields().get(0);
                boolean ok = true;
                for (HeadObject o : new HeadObject[] {sheet.getRowHeader().get(r, false), sheet.getColHeader().get(c, false)}) {
                    if (o == null || o.size() == 0) {
                        ok = false;
                        break;
                    }
                    for (Map.Entry<String, IHeadVo> e : o.getAllMemberMap().entrySet()) {
                        IHeadVo vo = e.getValue();
                        MutilHeadVo m = vo instanceof RelationHeadVo ? ((RelationHeadVo) vo).getDimMember() : (MutilHeadVo) vo;
                        if (vo instanceof RelationHeadVo && ((RelationHeadVo) vo).isPage()) {
                            ok = false;
                        } else if (vo instanceof RelationHeadVo && ((RelationHeadVo) vo).isMetric()) {
                            metric = m.getNumber();
                        } else {
                            members.add(new CellMember(e.getKey(), null, m.getNumber(), null));
                        }
                    }
                }
                if (!ok || metric == null) {
                    continue;
                }
                BigDecimal sum = null;
                for (AnalysisDataResultRow row : rowResult.getRows()) {
                    Object v = row.getValues().get(metric);
                    if (v != null && TableMemberHelper.fits(p, row.getValues(), members)) {
                        sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(String.valueOf(v)));
                    }
                }
                if (skipEmpty && sum == null) {
                    continue;
                }
                Object shown = withUnit ? SpreadStyleHelper.getValByAmountUnit(unit, sum) : sum;
                Cell cell = sheet.getCell(r, c);
                cell.setValue(shown);
                cell.setUserObject("amount", sum);
                Map<String, Object> m = new HashMap<>(4);
                m.put("r", r);
                m.put("c", c);
                m.put("v", shown);
                values.add(m);
            }
        }
        return values;
    }

    /** Fills the other header cells of the inserted rows (or columns) with those of the row (column) they open from. */
    public static void fillMoreCell(AnalysisSheet sheet, boolean isRow, int insertCount, int r, int c, SpreadEasyInvoker invoker) {
        int size = sheet.getHeader(isRow).getDimNums().size();
        for (int i = 1; i <= insertCount; i++) {
            for (int d = 0; d < size; d++) {
                if (d == (isRow ? c : r)) {
                    continue;
                }
                Cell from = isRow ? sheet.getCellNotAdd(r, d) : sheet.getCellNotAdd(d, c);
                Object v = from == null ? null : from.getValue();
                int tr = isRow ? r + i : d;
                int tc = isRow ? d : c + i;
                sheet.getCell(tr, tc).setValue(v);
                invoker.updataValue(tr, tc, v);
            }
        }
    }

    public static PositionTypeEnum getPositionTypeEnum(int r, int c, AnalysisSheet sheet) {
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        if (c < rowDimSize && r >= colDimSize) {
            return PositionTypeEnum.ONROW;
        } else if (r < colDimSize && c >= rowDimSize) {
            return PositionTypeEnum.ONCOL;
        } else if (r >= colDimSize && r < sheet.getMaxRowHeaderSize() && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            return PositionTypeEnum.ONCROSS;
        }
        return null;
    }
}
