package kd.epm.emr.business.adjust.model.postman;

import kd.bos.bill.OperationStatus;

/** Opens a stored manual adjustment for editing. */
public class EditManualAdjustPostman extends ManualAdjustPostman {
    private static final long serialVersionUID = 1L;

    public EditManualAdjustPostman(Long pkId) {
        setPkId(pkId);
        setOpenStatus(OperationStatus.EDIT);
    }
}
