/*
 * Carries the target of a member import: the model cache, which supplies dimension lookup and the
 * model id to the handler, plus the dimension and view ids. These are all fixed at construction,
 * beside an import type that can be set later.
 */
package kd.epm.emr.business.model.member.impor;

import kd.epm.epbs.business.model.view.context.ImportContext;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** What a member import of this app writes to: the model, the dimension and the view, and where the rows come from. */
public class EmrSaveMemberContext extends ImportContext {

    private final EpbsModelCache modelCache;
    private final Long dimensionId;
    private final Long viewId;
    /**
     * The only field that can change after construction; null until set.
     */
    private MemberImportTypeEnum memberImportTypeEnum;

    public EmrSaveMemberContext(EpbsModelCache modelCache, Long dimensionId, Long viewId) {
        this.modelCache = modelCache;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public MemberImportTypeEnum getMemberImportTypeEnum() {
        return memberImportTypeEnum;
    }

    public void setMemberImportTypeEnum(MemberImportTypeEnum memberImportTypeEnum) {
        this.memberImportTypeEnum = memberImportTypeEnum;
    }
}
