/*
 * Checks only fields of the head, never the sheet. Each failure is reported with row -1, so no row
 * number is added to the message.
 */
package kd.epm.emr.business.adjust.validator.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;

/** The head needs a number, a name and a catalog. */
public class AdjustCheckBaseInfoSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckBaseInfoSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        super(collector, itemKey);
    }

    @Override
    protected void dealValidate() {
        AdjustManualModel head = getModel();
        // Blank text counts as missing, so a number of "  " fails the same way as null.
        if (head.getNumber() == null || head.getNumber().trim().isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("调整单编码不能为空。", "AdjustCheckBaseInfoSpreadValidator_0", "epm-emr-business"));
        }
        // getNameString is trimmed with no null check, so it has to return a non-null value.
        if (head.getNameString().trim().isEmpty()) {
            addErrorMessage(-1, ResManager.loadKDString("调整单名称不能为空。", "AdjustCheckBaseInfoSpreadValidator_1", "epm-emr-business"));
        }
        // A catalog id of 0 is treated as unset, the same as null.
        if (head.getCatalogId() == null || head.getCatalogId() == 0L) {
            addErrorMessage(-1, ResManager.loadKDString("调整单分类不能为空。", "AdjustCheckBaseInfoSpreadValidator_2", "epm-emr-business"));
        }
    }
}
