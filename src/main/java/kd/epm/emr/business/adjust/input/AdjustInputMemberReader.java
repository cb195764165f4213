package kd.epm.emr.business.adjust.input;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;

/** Reads what a user typed into the adjustment sheet (members, amounts) within the operation's model. */
public class AdjustInputMemberReader {
    private final AdjustOperationContext ctx;

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }
}
