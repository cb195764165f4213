/*
 * Wraps a McFlow so callers can fetch the status of several organisations at once.
 * batchGetMcStatus builds a throwaway context with id-only selections and runs queryMergeFlowData
 * once per organisation.
 */
package kd.epm.emr.business.allinone.flow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/** The merge status of one organisation: its flow read from the stored status rows. */
public class McFlowStatus {
    private final McFlow flow;

    public McFlowStatus(McFlow flow) {
        this.flow = flow;
    }

    public McFlow getFlow() {
        return flow;
    }

    /** The statuses of the organisations (members of the entity dimension) by organisation id, in the given order. */
    public static Map<Long, McFlowStatus> batchGetMcStatus(Long modelId, Long domainId, Long currencyId, Long sceneId, Long yearId,
                                                          Long periodId, Long entityDimId, Set<Long> orgIds) {
        McFlowContext ctx = new McFlowContext(modelId, domainId);
        // The labels carry nothing, because only the ids are read when filtering rows.
        ctx.setScene(Pair.onePair(sceneId, ""));
        ctx.setYear(Pair.onePair(yearId, ""));
        ctx.setPeriod(Pair.onePair(periodId, ""));
        ctx.setEntityDim(Pair.onePair(entityDimId, ""));
        // Keeps the order of orgIds; ids missing from the member cache get no entry.
        Map<Long, McFlowStatus> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            MemberBean member = EmrMemberCacheHelper.get(modelId, entityDimId).getMember(orgId);
            if (member != null) {
                ctx.setEntityIds(java.util.Collections.singleton(orgId));
                // The same cache lookup just found the member, so the list holds exactly one flow.
                // That flow still carries the organisation's full subtree and, with no business
                // models set, only the domain detail.
                result.put(orgId, new McFlowStatus(McFlowServiceHelper.queryMergeFlowData(ctx).get(0)));
            }
        }
        return result;
    }
}
