/*
 * Resolves the selected organisations and their ranges, then loads or makes each one's domain row
 * in the chosen currency. Each row is checked against the operation, and the accepted rows are
 * saved in one call with the target flow status. Errors end the call before anything changes;
 * per-organisation refusals become tips on the same ResultBox.
 */
package kd.epm.emr.business.allinone.flow.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowContext;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Runs a flow operation. Commit needs the organisation calculated (merge nodes) and not yet committed; send back
 * and approve need it committed. Organisations that cannot take the step are reported as tips, the rest are changed.
 */
public class McOpFlowService {
    private final McFlowExecuteContext exeCtx;

    public McOpFlowService(McFlowExecuteContext exeCtx) {
        this.exeCtx = exeCtx;
    }

    public ResultBox doSubmit() {
        ResultBox box = new ResultBox();
        McFlowContext ctx = exeCtx.getFlowContext();
        if (exeCtx.getOpType() == null) {
            return box.addError(ResManager.loadKDString("未知的流程操作。", "McOpFlowService_0", "epm-emr-business"));
        }
        if (exeCtx.getOrgIds() == null || exeCtx.getOrgIds().isEmpty()) {
            return box.addError(ResManager.loadKDString("请至少选择一个组织进行操作。", "McOpFlowService_1", "epm-emr-business"));
        }
        // Keyed by id, so an organisation reached from two overlapping ranges is handled once, in
        // first-seen order.
        Map<Long, MemberBean> orgs = new LinkedHashMap<>();
        for (Long id : exeCtx.getOrgIds()) {
            MemberBean member = EmrMemberCacheHelper.get(ctx.getModelId(), ctx.getEntityDim().p1).getMember(id);
            if (member != null) {
                member.getMembers(exeCtx.getRange()).forEach(m -> orgs.put(m.getId(), m));
            }
        }
        String currency = exeCtx.isEc() ? McFlowServiceHelper.EC : McFlowServiceHelper.PC;
        // COMMIT sets "B", APPR sets "C", and any other operation sets "A".
        String target = exeCtx.getOpType() == StageOpTypeEnum.COMMIT ? McFlow.STATUS_DONE
                : exeCtx.getOpType() == StageOpTypeEnum.APPR ? McFlow.STATUS_APPROVED : McFlow.STATUS_NONE;
        List<DynamicObject> changed = new ArrayList<>();
        for (MemberBean org : orgs.values()) {
            // A missing row is made with flow status "A", so a leaf with no row can be committed,
            // while send back and approval refuse it.
            DynamicObject row = McFlowServiceHelper.getOrNewDomainRow(ctx.getModelId(), ctx.getDomainId(),
                    ctx.getScene() == null ? 0L : ctx.getScene().p1, ctx.getYear().p1, ctx.getPeriod().p1, org, currency);
            String flow = row.getString("flowstatus");
            String msg = null;
            if (exeCtx.getOpType() == StageOpTypeEnum.COMMIT) {
                if (!McFlow.STATUS_NONE.equals(flow)) {
                    msg = ResManager.loadKDString("组织%s已提交。", "McOpFlowService_2", "epm-emr-business", org.getNumber());
                } else if (!org.isLeaf() && !McFlow.STATUS_DONE.equals(row.getString("calculatestatus"))) {
                    msg = ResManager.loadKDString("组织%s未合并计算，不能提交。", "McOpFlowService_3", "epm-emr-business", org.getNumber());
                }
            } else if (McFlow.STATUS_NONE.equals(flow)) {
                msg = ResManager.loadKDString("组织%s未提交。", "McOpFlowService_4", "epm-emr-business", org.getNumber());
            }
            if (msg == null) {
                changed.add(row);
            } else {
                box.addTip(msg);
            }
        }
        // Nothing is written when every organisation was refused; the box then holds only tips.
        if (!changed.isEmpty()) {
            McFlowServiceHelper.saveStatus(changed, "flowstatus", target);
        }
        return box;
    }
}
