// Stand-in for the host platform (kd.bos): a background task; keeps its reported progress, result data and stop request.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stopped;
    private volatile int progress;
    private volatile String progressDesc;
    private final Map<String, Object> customData = new LinkedHashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
        if (data != null) {
            customData.putAll(data);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public boolean isStop() {
        return stopped;
    }

    /** Asks the task to stop; it notices through isStop or checkIsStop. */
    public void stop() {
        stopped = true;
    }

    /** Throws when a stop was asked for. */
    public void checkIsStop() {
        if (stopped) {
            throw new KDException("task stopped");
        }
    }
}
