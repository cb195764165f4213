/*
 * Copies every formula cell of the sheet model onto the spread, all between setBatch(true) and a
 * final startToInvoke call, which must come after the loop. In a report, each formula cell is also
 * locked as a one-row, one-column block.
 */
package kd.epm.emr.business.report.formula;

import java.util.List;

import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.sheet.Cell;

/** Puts the sheet model's cell formulas on the spread (in a report they are also locked: their values are computed). */
public class ExcelFormulaHandleService {
    private final ISheetManager sm;
    private final SpreadEasyInvoker invoker;

    public ExcelFormulaHandleService(ISheetManager sm, SpreadEasyInvoker invoker) {
        this.sm = sm;
        this.invoker = invoker;
    }

    public void handleFormulaLogic(boolean isReport) {
        invoker.setBatch(true);
        for (List<Cell> row : sm.getSheet().getTable()) {
            for (Cell c : row) {
                // Empty (null) cells and cells without a formula are skipped.
                if (c != null && c.hasFormula()) {
                    invoker.setFormula(c.getRow(), c.getCol(), c.getFormula());
                    if (isReport) {
                        invoker.lockCell(c.getRow(), c.getCol(), 1, 1);
                    }
                }
            }
        }
        invoker.startToInvoke();
    }
}
