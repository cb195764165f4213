/*
 * Starts a background real-time job for a merge task, packing everything
 * RealTimeJobCalculateHandler needs into custom parameters. The condition and execution context
 * are serialized to strings under PARAM_CONDITION and PARAM_CTX, and the task type code goes under
 * PARAM_TYPE. The handler reads back these same keys, so both sides must stay in step.
 */
package kd.epm.emr.formplugin.allinone.taskjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.job.RealTimeJobHelper;

public class AllInOneRealTimeJobHelper {
    /**
     * 固定条件
     */
    public static final String PARAM_CONDITION = "fixedItem";

    /**
     * 基础上下文
     */
    public static final String PARAM_CTX = "executeContext";

    /**
     * 合并任务类型
     */
    public static final String PARAM_TYPE = "type";

    /**
     * 计算任务回调函数
     */
    public static final String CLOSE_CALLBACK_CALCULATE = "calculateTaskCloseBack";

    public static void createTask(AbstractEmrBaseListPlugin plugin, MergeTaskTypeEnum type,
                                  ExecuteContext execContext, IMergeCondition condition) {
        // The job runs in the background with no stop option and is titled with the task type's
        // description. It always uses the calculate callback name, whatever the type.
        Map<String, Object> config = new HashMap<>(4);
        config.put("background", Boolean.TRUE);
        config.put("stop", Boolean.FALSE);
        config.put("jobTitle", type.getDescription());
        config.put("callBack", CLOSE_CALLBACK_CALCULATE);

        Map<String, Object> customParams = new HashMap<>(4);

        //序列化
        customParams.put(PARAM_CONDITION, ObjectSerialUtil.toByteSerialized(condition));
        customParams.put(PARAM_CTX, ObjectSerialUtil.toByteSerialized(execContext));
        customParams.put(PARAM_TYPE, type.getCode());
        //客户端和IP放进去
        customParams.put("loginClient", RequestContext.get().getClient());
        customParams.put("loginClientIP", RequestContext.get().getLoginIP());

        RealTimeJobHelper.createTask(plugin, config, RealTimeJobCalculateHandler.class.getName(), customParams);
    }

}
