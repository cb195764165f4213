// Stand-in for the maker's base-service module (kd.epm.epbs.common): runs a task class now and hands its outcome back through a close callback.
package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.ReflectUtils;

public class RealTimeJobBuilder {

    /** The form that shows a running job. */
    public static final String JOB_FORM = "epbs_realtimejob";
    private String jobTitle;
    private String taskClassName;
    private boolean showClose = true;
    private boolean canStop;
    private boolean canBackground;
    private boolean jobInfoCanStop;
    private int timeout;
    private final Map<String, Object> params = new HashMap<>();

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        this.canStop = canStop;
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setJobInfoCanStop(boolean jobInfoCanStop) {
        this.jobInfoCanStop = jobInfoCanStop;
        return this;
    }

    public RealTimeJobBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Opens the job form, runs the task with the params, then the job form returns {"success", "data", "taskinfo"} (data
     * is what the task fed back, or holds "error" on failure; taskinfo is the JSON text {"success", "data"} the host's job
     * form returns) and closes, which calls the callback.
     */
    public void showForm(AbstractFormPlugin plugin, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(JOB_FORM);
        p.setCaption(jobTitle);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("taskClassName", taskClassName);
        p.setCustomParam("showClose", showClose);
        p.setCustomParam("canStop", canStop || jobInfoCanStop);
        p.setCustomParam("canBackground", canBackground);
        p.setCustomParam("timeout", timeout);
        p.setCloseCallBack(callBack);
        plugin.getView().showForm(p);
        Map<String, Object> data = new HashMap<>();
        boolean success = true;
        try {
            AbstractTask task = (AbstractTask) ReflectUtils.newInstance(taskClassName);
            task.execute(RequestContext.get(), new HashMap<>(params));
            if (task.getCustomData() != null) {
                data.putAll(task.getCustomData());
            }
        } catch (Exception e) {
            success = false;
            data.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", data);
        result.put("taskend", "true");
        // as the host's job form: "taskinfo" is the task's info as JSON text, its "data" what the task fed back
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("success", success);
        taskInfo.put("data", data);
        result.put("taskinfo", data.containsKey("taskinfo") ? data.get("taskinfo") : JSON.toJSONString(taskInfo));
        IFormView job = plugin.getView().getView(p.getPageId());
        if (job != null) {
            job.returnDataToParent(result);
            job.close();
        }
    }

    /** The task's data in what the job form returned. */
    public static Object getResultData(Map<String, Object> returnData) {
        Object data = returnData == null ? null : returnData.get("data");
        // a task that reports its result under "result" (feedbackCustomdata) gives that result
        return data instanceof Map && ((Map<?, ?>) data).get("result") instanceof Map ? ((Map<?, ?>) data).get("result") : data;
    }

    /** Calls onSuccess with the task's data when the job succeeded; a failure is shown. */
    @SuppressWarnings("unchecked")
    public static void closeCallBack(AbstractFormPlugin plugin, String actionId, Object returnData, Consumer<Map<String, Object>> onSuccess) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        Map<String, Object> data = (Map<String, Object>) getResultData(map);
        if (Boolean.TRUE.equals(map.get("success"))) {
            onSuccess.accept(data);
        } else if (data != null && data.get("error") != null) {
            plugin.getView().showErrorNotification(String.valueOf(data.get("error")));
        }
    }
}
