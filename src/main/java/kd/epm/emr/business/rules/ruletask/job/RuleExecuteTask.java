/*
 * Scheduled job that runs one rule task: it reads the task id and the member JSON from its
 * parameters, hands both to EmrRuleExecuteServiceHelper, then reports success, task id and log id
 * as custom data before marking progress complete.
 */
package kd.epm.emr.business.rules.ruletask.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.epbs.common.util.Pair;

/** The background job that runs a rule task ("taskId") with the chosen members ("params": dimension to (id, number) list). */
public class RuleExecuteTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Accepts the id as number or text; a missing id becomes "null" and throws.
        Long taskId = Long.valueOf(String.valueOf(params.get("taskId")));
        Object input = params.get("params");
        // Without "params" the members map is null and is passed on as such.
        Map<String, List<Pair<Long, String>>> members = input == null ? null
                : JSON.parseObject(String.valueOf(input), new TypeReference<Map<String, List<Pair<Long, String>>>>() {
                });
        RuleTaskExecuteRequestParam request = new RuleTaskExecuteRequestParam(taskId);
        Map<Long, String> errors = EmrRuleExecuteServiceHelper.executeRuleTask(java.util.Collections.singletonList(request),
                EmrRuleExecuteServiceHelper.buildParams(members));
        JSONObject data = new JSONObject();
        // Success means the returned error map is empty.
        data.put("success", errors.isEmpty());
        data.put("taskId", taskId);
        // Read after the run, since the run fills the log id into the request.
        data.put("logId", request.getLogId());
        JSONObject taskInfo = new JSONObject();
        taskInfo.put("data", data);
        Map<String, Object> custom = new HashMap<>();
        custom.put("taskinfo", taskInfo.toJSONString());
        feedbackCustomdata(custom);
        feedbackProgress(100, "", null);
    }
}
