/*
 * Blocks changes to a manual adjustment whose head status is audited by adding one error through
 * the collector and item key given at construction; any other status passes without a message.
 */
package kd.epm.emr.business.adjust.validator.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;

/** An audited adjustment cannot be saved or submitted again. */
public class AdjustCheckFlowStatusSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckFlowStatusSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        super(collector, itemKey);
    }

    @Override
    protected void dealValidate() {
        // The enum code is the receiver of equals, so a null status on the model fails the test
        // instead of throwing.
        if (AdjustHeadStatusEnum.AUDIT.status().equals(getModel().getStatus())) {
            addErrorMessage(-1, ResManager.loadKDString("调整单已审核，不能修改。", "AdjustCheckFlowStatusSpreadValidator_0", "epm-emr-business"));
        }
    }
}
