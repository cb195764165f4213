/*
 * Member picker parameter for this app; each constructor passes straight to the parent, naming the
 * dimension by id or by number, or leaving both unset.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.model.f7.MemberF7Parameter;

/** Member F7 parameter of this app: a model and one of its dimensions, by id or by number. */
public class EmrMemberF7Parameter extends MemberF7Parameter {

    private static final long serialVersionUID = 1L;

    public EmrMemberF7Parameter() {
    }

    public EmrMemberF7Parameter(Long modelId, Long dimensionId) {
        super(modelId, dimensionId);
    }

    public EmrMemberF7Parameter(Long modelId, String dimensionNumber) {
        super(modelId, dimensionNumber);
    }
}
