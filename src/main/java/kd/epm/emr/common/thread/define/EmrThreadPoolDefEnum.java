/*
 * Names thread pools with their core sizes; the report-opening pool has 4 core threads.
 */
package kd.epm.emr.common.thread.define;

public enum EmrThreadPoolDefEnum {
    EMR_OPEN_REPORT_POOLS("emr-open-report", 4);

    private final String poolName;
    private final int coreSize;

    EmrThreadPoolDefEnum(String poolName, int coreSize) {
        this.poolName = poolName;
        this.coreSize = coreSize;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getCoreSize() {
        return coreSize;
    }
}
