// Stand-in for the host platform (kd.bos): a background task; its progress goes to the log, its result data and a stop request are kept.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log LOG = LogFactory.getLog(AbstractTask.class);
    private volatile boolean stopped;
    private final Map<String, Object> customData = new java.util.LinkedHashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        LOG.info("{} progress {}%: {} {}", getClass().getSimpleName(), progress, desc, data == null ? "" : data);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        LOG.info("{} data: {}", getClass().getSimpleName(), data);
        if (data != null) {
            customData.putAll(data);
        }
    }

    /** The result data the task fed back (what the job form hands to the page that started it). */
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
