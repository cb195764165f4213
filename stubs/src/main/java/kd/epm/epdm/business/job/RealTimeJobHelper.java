// Stand-in for the maker's data platform (kd.epm.epdm.business.job): runs a background task at once, in memory, records it
// and hands its result back to the page that started it.
package kd.epm.epdm.business.job;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each run is a row of epdm_realtimejob (title, task, status, message). When the task ends, the plug-in's call back
 * named by {@code config.callBack} gets {@code {"taskinfo": "{\"status\": ..., \"data\": <the data the task fed back>}"}}.
 */
public class RealTimeJobHelper {
    public static void createTask(AbstractFormPlugin plugin, Map<String, Object> config, String taskClassName, Map<String, Object> params) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("epdm_realtimejob");
        job.set("title", config.get("jobTitle"));
        job.set("task", taskClassName);
        Map<String, Object> taskInfo = new HashMap<>(4);
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            job.set("status", "success");
            taskInfo.put("data", task.getCustomData());
        } catch (Exception e) {
            job.set("status", "failed");
            job.set("message", String.valueOf(e.getMessage()));
            plugin.getView().showErrorNotification(String.valueOf(e.getMessage()));
        }
        SaveServiceHelper.save(new DynamicObject[]{job});
        Object callBack = config.get("callBack");
        if (callBack != null && taskInfo.containsKey("data")) {
            taskInfo.put("status", job.getString("status"));
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), String.valueOf(callBack), returnData));
        }
    }
}
