/*
 * Logs the milliseconds since start for a step and returns the current time, so successive calls
 * can time each step in turn.
 */
package kd.epm.emr.business.report.helper;

import kd.epm.epbs.common.log.WatchLogger;

/** Logs how long a step of report work took. */
public interface IReportLog {
    default long logUseTime(WatchLogger log, long start, String step) {
        long now = System.currentTimeMillis();
        log.info(step + " use time: " + (now - start) + "ms");
        return now;
    }
}
