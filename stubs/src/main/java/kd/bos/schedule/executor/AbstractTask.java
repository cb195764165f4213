// Stand-in for the host platform (kd.bos): a background task; its progress and result data go to the log, a stop request is kept.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {
    private static final Log LOG = LogFactory.getLog(AbstractTask.class);
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        LOG.info("{} progress {}%: {} {}", getClass().getSimpleName(), progress, desc, data == null ? "" : data);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        LOG.info("{} data: {}", getClass().getSimpleName(), data);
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
