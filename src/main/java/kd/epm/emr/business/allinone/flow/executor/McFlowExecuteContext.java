/*
 * Holds one flow operation's inputs, all fixed at construction, for McOpFlowService to read.
 */
package kd.epm.emr.business.allinone.flow.executor;

import java.util.Set;

import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;

/** One flow operation: commit, send back or approve the selected organisations (and the range below them) in EC or PC. */
public class McFlowExecuteContext {
    private final McFlowContext flowContext;
    private final StageOpTypeEnum opType;
    /**
     * True works on the "EC" status rows, false on the "PC" rows.
     */
    private final boolean ec;
    /**
     * The selected roots; McOpFlowService rejects a null or empty set.
     */
    private final Set<Long> orgIds;
    /**
     * Passed to getMembers for each selected organisation to widen it to the members it covers.
     */
    private final RangeEnum range;

    public McFlowExecuteContext(McFlowContext flowContext, StageOpTypeEnum opType, boolean ec, Set<Long> orgIds, RangeEnum range) {
        this.flowContext = flowContext;
        this.opType = opType;
        this.ec = ec;
        this.orgIds = orgIds;
        this.range = range;
    }

    public McFlowContext getFlowContext() {
        return flowContext;
    }

    public StageOpTypeEnum getOpType() {
        return opType;
    }

    public boolean isEc() {
        return ec;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public RangeEnum getRange() {
        return range;
    }
}
