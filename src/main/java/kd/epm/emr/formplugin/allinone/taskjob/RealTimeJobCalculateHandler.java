/*
 * Runs a merge task inside the background job created by AllInOneRealTimeJobHelper. execute tags
 * the operation with the merge control list form and reports 0% progress. It then rebuilds the
 * condition, context and task type from the job parameters and lets the dispatcher for that type
 * do the work. The outcome is fed back as custom data with a success flag, plus an error message
 * on failure, before progress reaches 100%.
 */
package kd.epm.emr.formplugin.allinone.taskjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.allinone.dispatch.DispatcherFactory;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class RealTimeJobCalculateHandler extends AbstractTask {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(RealTimeJobCalculateHandler.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        OperationContext context = OperationContext.get();
        // An operation context may be absent, so the form id is set only when there is one.
        if (null != context) {
            context.setFormId("emr_mergecontrollist");
        }
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobCalculateHandler_1", "epm-emr-formplugin"), null);
        IMergeCondition condition = (IMergeCondition) ObjectSerialUtil.deSerializedBytes((String) map.get(AllInOneRealTimeJobHelper.PARAM_CONDITION));
        ExecuteContext execContext = (ExecuteContext) ObjectSerialUtil.deSerializedBytes((String) map.get(AllInOneRealTimeJobHelper.PARAM_CTX));
        // The type code stored by createTask selects which dispatcher runs the task.
        MergeTaskTypeEnum dispatcherType = MergeTaskTypeEnum.getByCode((String) map.get(AllInOneRealTimeJobHelper.PARAM_TYPE));

        Map<String, Object> result = new HashMap<>(4);

        try {
            //执行任务
            DispatcherFactory.getDispatcher(dispatcherType).dispatchService(execContext, condition);
            result.put("success", true);

        } catch (Throwable e) {
            result.put("success", false);
            result.put("errormsg", AdjustCommonServiceHelper.toString(e));
            feedbackCustomdata(result);

        }
        feedbackCustomdata(result);
        feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobCalculateHandler_2", "epm-emr-formplugin"), null);
    }

}
