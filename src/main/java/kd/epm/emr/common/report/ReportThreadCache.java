/*
 * Keeps a per-thread map of report records so one request reads each record once; callers fill the
 * map themselves and clear it once records change.
 */
package kd.epm.emr.common.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Report records read during one request, kept per thread so they are read once. */
public class ReportThreadCache {
    /**
     * Each thread gets its own HashMap on first access and keeps it until removeReportRecordCache
     * is called.
     */
    private static final ThreadLocal<Map<String, DynamicObject>> RECORDS = ThreadLocal.withInitial(HashMap::new);

    /** The records read so far in this request, by their key (e.g. the template and its dimension members). */
    public static Map<String, DynamicObject> getReportRecordCache() {
        return RECORDS.get();
    }

    /** Forgets the records, after they changed (a status change, a save...). */
    public static void removeReportRecordCache() {
        // After removal the next get creates a fresh empty map.
        RECORDS.remove();
    }
}
