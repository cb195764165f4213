/*
 * Checks the sheet's effective rows. A sheet with no rows gives one error with no row number.
 * Otherwise each row must carry a non-zero amount in at least one of the debit, credit or sum
 * columns.
 */
package kd.epm.emr.business.adjust.validator.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.sheet.Cell;

/** The sheet needs at least one row, and each row an amount (debit, credit or sum). */
public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckDataNotNullSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        super(collector, itemKey);
    }

    @Override
    protected void dealValidate() {
        AreaPositionManger pos = new AreaPositionManger(getSpreadManger());
        if (pos.getEffectiveRowList().isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("请至少录入一行明细分录。", "AdjustCheckDataNotNullSpreadValidator_0", "epm-emr-business"));
            // With no rows only this one message is reported, and the per-row check is skipped.
            return;
        }
        for (int r : pos.getEffectiveRowList()) {
            boolean hasMoney = false;
            // A row passes if any of the three columns holds a non-zero value: debit 0 and credit
            // 50 passes, while all zero or all empty fails.
            for (String key : new String[]{"debit", "credit", "summoney"}) {
                int c = pos.getColIndexBySign(key);
                // A column missing from the layout, with an index below zero, counts as empty for
                // every row.
                Cell cell = c < 0 ? null : getSpreadManger().getSheet().getCellNotAdd(r, c);
                hasMoney |= cell != null && !AdjustCommonUtil.isZeroBigDecimal(AdjustCommonUtil.convertToBigDecimal(cell.getValue()));
            }
            if (!hasMoney) {
                addErrorMessage(r, ResManager.loadKDString("金额不能为空。", "AdjustCheckDataNotNullSpreadValidator_1", "epm-emr-business"));
            }
        }
    }
}
