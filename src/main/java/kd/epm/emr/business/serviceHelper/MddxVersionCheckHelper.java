package kd.epm.emr.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks that every MDDX system (epbs_mddxsystem: number, version) runs at least the version the
 * source-measure upgrade needs.
 */
public class MddxVersionCheckHelper {

    public static final String MIN_VERSION = "2.0.0";

    private MddxVersionCheckHelper() {
    }

    public static MddxVersionCheckResult checkAllSystems() {
        List<String> failed = new ArrayList<>();
        for (DynamicObject system : QueryServiceHelper.query("epbs_mddxsystem", "number,version", null)) {
            if (compare(system.getString("version"), MIN_VERSION) < 0) {
                failed.add(system.getString("number") + "(" + system.getString("version") + " < " + MIN_VERSION + ")");
            }
        }
        return new MddxVersionCheckResult(failed.isEmpty(), String.join("; ", failed));
    }

    /** Compares dotted versions part by part as numbers; a missing version is the lowest. */
    static int compare(String a, String b) {
        if (a == null || a.trim().isEmpty()) {
            return -1;
        }
        String[] pa = a.trim().split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Whether all systems passed, and which did not. */
    public static class MddxVersionCheckResult {
        private final boolean success;
        private final String failedMessage;

        public MddxVersionCheckResult(boolean success, String failedMessage) {
            this.success = success;
            this.failedMessage = failedMessage;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getFailedMessage() {
            return failedMessage;
        }
    }
}
