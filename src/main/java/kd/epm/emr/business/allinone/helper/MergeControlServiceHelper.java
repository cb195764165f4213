/*
 * Validates a merge request against whether its organisations exist and their flow status, then
 * hands a smart merge to the dispatcher. checkCalculate collects problems in a ResultBox instead
 * of throwing. executeCslInOne dispatches only when that box reports success. The context's
 * subject dimension id must be set before either call, because it selects the member cache used to
 * look organisations up.
 */
package kd.epm.emr.business.allinone.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.allinone.dispatch.DispatcherFactory;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Checks and starts the merge tasks of the merge control page. */
public class MergeControlServiceHelper {
    private MergeControlServiceHelper() {
    }

    /** A task may run when every organisation exists and its entity currency flow is not submitted; each one that is gives a tip. */
    public static ResultBox checkCalculate(ExecuteContext ctx, Set<Long> orgIds, MergeTaskTypeEnum type, String pcCurrencyNumber) {
        ResultBox box = new ResultBox();
        // An empty or null selection returns at once with a single tip; addTip returns the box
        // itself, so its result can be returned directly.
        if (orgIds == null || orgIds.isEmpty()) {
            return box.addTip(ResManager.loadKDString("请至少选择一个组织进行操作。", "MergeControlServiceHelper_0", "epm-emr-business"));
        }
        // The flow statuses of all chosen organisations are read in one call and then looked up by
        // id inside the loop.
        Map<Long, String> flow = McFlowServiceHelper.getFlowStatus(ctx.getModelId(), ctx.getDomainId(), ctx.getSceneId(),
                ctx.getYearId(), ctx.getPeriodId(), orgIds);
        for (Long id : orgIds) {
            // A missing member is recorded as an error, not a tip, and the flow check is skipped
            // for it.
            MemberBean org = EmrMemberCacheHelper.get(ctx.getModelId(), ctx.getSubjectDimId()).getMember(id);
            if (org == null) {
                box.addError(ResManager.loadKDString("组织%s不存在。", "MergeControlServiceHelper_1", "epm-emr-business", id));
            } else if (!McFlow.STATUS_NONE.equals(flow.get(id))) {
                box.addTip(ResManager.loadKDString("组织%1$s流程已提交，不能执行%2$s。", "MergeControlServiceHelper_2", "epm-emr-business",
                        org.getNumber(), type.getDescription()));
            }
        }
        return box;
    }

    /** A parent currency that is a real currency, not the placeholder of entity, parent or default currency. */
    public static boolean isEffectPcNumber(String number) {
        // Blank and null give false; the three placeholders are compared exactly, so case matters.
        return number != null && !number.trim().isEmpty() && !"EC".equals(number) && !"PC".equals(number) && !"DC".equals(number);
    }

    /** Runs the smart merge for the organisations; the data of the result is the set of progress record ids. */
    public static ResultBox executeCslInOne(ExecuteContext ctx, MergeCondition condition, Set<Long> orgIds) {
        ResultBox box = checkCalculate(ctx, orgIds, MergeTaskTypeEnum.SMART, null);
        if (box.isSuccess()) {
            // 1 asks for all rules; the condition is changed in place, so the caller's object
            // keeps these values afterwards.
            condition.setRuleCondition(1);
            condition.setExcuteOrgSet(orgIds);
            Set<Long> progressIds = new HashSet<>();
            // The dispatcher returns one progress id, so the set always holds a single element.
            progressIds.add(DispatcherFactory.getDispatcher(MergeTaskTypeEnum.SMART).dispatchService(ctx, condition));
            box.setData(progressIds);
        }
        return box;
    }
}
