// Stand-in for the maker's data platform (kd.epm.epdm.business.job): runs a background task at once, in memory, and records it.
package kd.epm.epdm.business.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Each run is a row of epdm_realtimejob (title, task, status, message). */
public class RealTimeJobHelper {
    public static void createTask(AbstractFormPlugin plugin, Map<String, Object> config, String taskClassName, Map<String, Object> params) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("epdm_realtimejob");
        job.set("title", config.get("jobTitle"));
        job.set("task", taskClassName);
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            job.set("status", "success");
            plugin.getView().showSuccessNotification(String.valueOf(config.get("jobTitle")));
        } catch (Exception e) {
            job.set("status", "failed");
            job.set("message", String.valueOf(e.getMessage()));
            plugin.getView().showErrorNotification(String.valueOf(e.getMessage()));
        }
        SaveServiceHelper.save(new DynamicObject[]{job});
    }
}
