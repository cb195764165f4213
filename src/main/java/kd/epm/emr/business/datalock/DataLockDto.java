/*
 * Holds the target of a data lock: the model and business model ids, fixed at construction, plus
 * years, periods and organisations. addOrgIds resolves each organisation id to its member in the
 * entity dimension's member cache and returns this, so calls can chain. The id lists are copied on
 * set, while the organisation map is returned live.
 */
package kd.epm.emr.business.datalock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * What a data lock acts on: one model and business model, the years, the periods and the
 * organisations (kept with their members, so their share members can follow).
 */
public class DataLockDto implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long bizModelId;
    /**
     * Empty lists by default, so the getters do not return null before the setters run.
     */
    private Collection<Long> fyIds = new ArrayList<>();
    private Collection<Long> periodIds = new ArrayList<>();
    private Long entityDimId;
    /**
     * Insertion order is kept; adding an id again replaces its member.
     */
    private final Map<Long, MemberBean> srcOrgMap = new LinkedHashMap<>();

    public DataLockDto(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /** Adds organisations of the given entity dimension; an id with no member keeps a null member. */
    public DataLockDto addOrgIds(Long entityDimId, Collection<Long> orgIds) {
        // Each call overwrites the dimension id, so organisations added in earlier calls keep
        // their members, but only the latest dimension id is stored.
        this.entityDimId = entityDimId;
        // modelId must not be null here, because it is unboxed.
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId.longValue(), entityDimId);
        for (Long orgId : orgIds) {
            // A missing cache or unknown id stores a null member, but the id is still kept.
            srcOrgMap.put(orgId, cache == null ? null : cache.getMember(orgId));
        }
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Collection<Long> getFyIds() {
        return fyIds;
    }

    public void setFyIds(Collection<Long> fyIds) {
        // Copied, so later changes to the caller's collection do not reach this object; a null
        // argument throws.
        this.fyIds = new ArrayList<>(fyIds);
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = new ArrayList<>(periodIds);
    }

    public Long getEntityDimId() {
        return entityDimId;
    }

    public Map<Long, MemberBean> getSrcOrgMap() {
        return srcOrgMap;
    }
}
