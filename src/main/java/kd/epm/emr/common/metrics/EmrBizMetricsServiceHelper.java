/*
 * Times business actions and writes each result as one info log line, either from a duration the
 * caller measured or by timing a Runnable itself.
 */
package kd.epm.emr.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.common.enums.BizMetricsEnum;

/** Records how long the app's main actions took (opening a report, saving it, running a query ...). */
public class EmrBizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(EmrBizMetricsServiceHelper.class);

    /** Writes one metric line: the action, how long it took in ms and its labels. */
    public static void bizMetrics(BizMetricsEnum metric, MetricsLabelBuilder labels, long costMillis) {
        // A null label builder is written as {}; otherwise the label map's toString is used, e.g.
        // {modelId=12}.
        LOG.info("bizmetrics " + metric.getMetric() + " cost=" + costMillis + "ms labels=" + (labels == null ? "{}" : labels.build()));
    }

    /** Runs the action and writes its metric line with the time it took. */
    public static void bizMetrics(BizMetricsEnum metric, MetricsLabelBuilder labels, Runnable action) {
        long start = System.currentTimeMillis();
        // The finally block writes the metric even when the action throws, and the exception still
        // reaches the caller.
        try {
            action.run();
        } finally {
            bizMetrics(metric, labels, System.currentTimeMillis() - start);
        }
    }
}
