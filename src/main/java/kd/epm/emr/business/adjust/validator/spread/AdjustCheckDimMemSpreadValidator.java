/*
 * For every effective row, checks each dimension column for a member id stored on the cell. It
 * reports one message per empty cell, named by the column's header text.
 */
package kd.epm.emr.business.adjust.validator.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.spread.sheet.Cell;

/** Each row needs a member in each dimension column. */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckDimMemSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        super(collector, itemKey);
    }

    @Override
    protected void dealValidate() {
        AreaPositionManger pos = new AreaPositionManger(getSpreadManger());
        for (int r : pos.getEffectiveRowList()) {
            for (Colmun colmun : pos.getColmunList()) {
                // Columns whose dimension id is 0 are skipped, so only dimension columns are
                // checked.
                if (colmun.getDimId() == 0L) {
                    continue;
                }
                Cell cell = getSpreadManger().getSheet().getCellNotAdd(r, colmun.getCol());
                // The cell's memId user object is what marks a chosen member; text alone in the
                // cell does not count.
                if (cell == null || cell.getUserObject("memId") == null) {
                    // Row 0 is read as the header that names the column; with no header cell, the
                    // column key is used instead.
                    Cell head = getSpreadManger().getSheet().getCellNotAdd(0, colmun.getCol());
                    addErrorMessage(r, String.format(ResManager.loadKDString("%s 不能为空。", "AdjustCheckDimMemSpreadValidator_0", "epm-emr-business"),
                            head == null ? colmun.getColKey() : head.getValue()));
                }
            }
        }
    }
}
