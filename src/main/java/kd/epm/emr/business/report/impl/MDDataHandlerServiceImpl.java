/*
 * Writes sheet values into the multidimensional data of a report's business models, and clears
 * that data, using MDDataStore to list cells, find rows and store values. save walks every data
 * cell and deletes the rows of emptied cells. It rejects non-numeric text with a message and
 * writes numbers that differ from the stored value. cleanData deletes the rows behind every data
 * cell and blanks the cells.
 */
package kd.epm.emr.business.report.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.epbs.business.olap.VerifyResult;

/** Saves and clears the multidimensional data of a report's data areas. */
public class MDDataHandlerServiceImpl {
    private final ReportContext ctx;
    private final boolean isReport;

    public MDDataHandlerServiceImpl(ReportContext ctx, boolean isReport) {
        this.ctx = ctx;
        this.isReport = isReport;
    }

    /**
     * Stores the value of every data cell (only changed ones unless all); values that are not numbers
     * are reported in the result and not stored.
     */
    public VerifyResult save(ISheetManager sm, boolean all) {
        VerifyResult result = new VerifyResult();
        MDDataStore store = new MDDataStore(ctx);
        // Without a context, or outside a report, nothing is saved and the result holds no
        // messages.
        if (!store.ready() || !isReport) {
            return result;
        }
        for (CellInfo info : store.cells(sm, null)) {
            Object v = info.getVal();
            if (v == null || v.toString().isEmpty()) {
                // an emptied cell deletes its stored row; a cell without a member of every dimension (an empty float line) names none
                DynamicObject old = store.fullKey(info) ? store.find(info) : null;
                if (old != null) {
                    DeleteServiceHelper.delete(old.getDynamicObjectType(), new Object[] {old.getPkValue()});
                }
                continue;
            }
            Object n = MDDataStore.toNumber(v);
            // toNumber returns non-numeric text unchanged, which fails this test. A cell at row
            // index 4 and column index 2 is reported as (5,3).
            if (!(n instanceof java.math.BigDecimal)) {
                result.add(ResManager.loadKDString("单元格（%1$s,%2$s）的值“%3$s”不是数值。", "MDDataHandlerServiceImpl_0", "epm-emr-business",
                        info.getR() + 1, info.getC() + 1, v));
                continue;
            }
            // BigDecimal equality includes scale, so a stored 1 and a typed 1.0 differ and the
            // value is written again.
            if (all || !Objects.equals(n, MDDataStore.toNumber(store.read(info)))) {
                store.write(info, n);
            }
        }
        return result;
    }

    /** Deletes the stored data of every data cell of the sheet and empties the cells. */
    public void cleanData(ISheetManager sm, ReportContext context) {
        // Uses the context passed in rather than the constructor's, and clears data whether or not
        // this is a report.
        MDDataStore store = new MDDataStore(context);
        if (!store.ready()) {
            return;
        }
        for (CellInfo info : store.cells(sm, null)) {
            DynamicObject row = store.find(info);
            if (row != null) {
                DeleteServiceHelper.delete(row.getDynamicObjectType(), new Object[] {row.getPkValue()});
            }
            // Every cell is blanked, even when no stored row was found for it.
            sm.getSheet().getCell(info.getR(), info.getC()).setValue(null);
        }
    }
}
