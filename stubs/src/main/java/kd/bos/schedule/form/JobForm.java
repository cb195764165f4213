// Stand-in for the host platform (kd.bos): dispatches a job: shows its progress form, runs the task, and the form hands back what the task fed back.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    /** The host's progress form of a running job. */
    public static final String JOB_FORM = "bos_jobform";

    private JobForm() {
    }

    /**
     * Opens the progress form over the view and runs the task with the job's parameters (here, to its end); the form then
     * returns the task's custom data (with "message" when the task threw) and closes, which calls the job's callback.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(JOB_FORM);
        p.setCaption(info.getCaption());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("taskClassname", info.getTaskClassname());
        p.setCustomParam("clickClassName", info.getClickClassName());
        p.setCloseCallBack(info.getCloseCallBack());
        view.showForm(p);
        Map<String, Object> data = new HashMap<>();
        try {
            AbstractTask task = (AbstractTask) Class.forName(info.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>(info.getParams()));
            data.putAll(task.getCustomData());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(info.getTaskClassname(), e);
        } catch (RuntimeException e) {
            data.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        IFormView job = view.getView(p.getPageId());
        if (job != null) {
            job.returnDataToParent(data);
            job.close();
        }
    }
}
