/*
 * Switches the manual adjustment page's toolbar buttons from the head's status, the operation
 * permission and whether this is the link page, one setEnable call per button group.
 */
package kd.epm.emr.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;

/** Which toolbar items of the manual adjustment page can be used, by the head's status and the user's permission. */
public class AdjustShowStyleNewController {

    private static final String[] EDIT_ITEMS = {"btn_tempsave", "btn_save", "btn_submit", "btn_addentry", "btn_group",
            "btn_autogroup", "btn_cleargroup", "btn_clearallgroup"};

    /**
     * Editing needs the permission, a head not audited and a page that is not the link page;
     * auditing needs the permission and a saved head; sending back an audited head.
     */
    public static void refreshManualSpreadControlerShowStyle(IFormView view, AdjustStyleNewContext<AdjustManualModel> ctx, boolean isLinkPage) {
        AdjustManualModel head = ctx.getHead();
        // A missing head gives a null status, which equals no status value. With permission and
        // off the link page, editing therefore stays enabled while audit and back are disabled.
        String status = head == null ? null : head.getStatus();
        boolean perm = ctx.isOperationPerm();
        view.setEnable(perm && !isLinkPage && !AdjustHeadStatusEnum.AUDIT.status().equals(status), EDIT_ITEMS);
        view.setEnable(perm && AdjustHeadStatusEnum.SAVE.status().equals(status), "btn_audit");
        view.setEnable(perm && AdjustHeadStatusEnum.AUDIT.status().equals(status), "btn_back");
    }
}
