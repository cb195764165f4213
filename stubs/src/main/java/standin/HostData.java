// Stand-in for the host platform: puts a script's data and held locks into the host's stores and reports their changes.
package standin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

final class HostData {
    /** The app's lock helper: report pages hold their open-report lock under their page id. */
    private static final String REPORT_LOCKS = "kd.epm.emr.business.report.helper.EmrDLockUtil";
    private static final Map<String, Boolean> HELD = new LinkedHashMap<>();

    private HostData() {
    }

    /** The script's rows go into the store (references resolved there); loading them is no change. */
    static void load(JSONObject data) {
        Store.get().load(data);
    }

    private static Object call(String method, String key) {
        try {
            Method m = Class.forName(REPORT_LOCKS).getMethod(method, String.class);
            return m.invoke(null, key);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method + " of " + REPORT_LOCKS, e);
        }
    }

    /** Report pages open in tabs before the run: each holds its open-report lock. */
    static void openReports(List<String> pageIds) {
        for (String pageId : pageIds) {
            call("lockOpenReport", pageId);
            HELD.put(pageId, true);
            Trace.add("lock", "openReport", pageId, "held", true);
        }
    }

    /** Prints the rows a step wrote or deleted, and the open-report locks it took or released. */
    static void recordChanges() {
        for (Map<String, Object> c : Store.get().takeChanges()) {
            DynamicObject row = "delete".equals(c.get("op")) ? null : Store.get().row((String) c.get("entity"), c.get("id"));
            Trace.add("store", "op", c.get("op"), "entity", c.get("entity"), "id", c.get("id"),
                    "row", row == null ? null : Trace.show(row.getValues()));
        }
        for (Map.Entry<String, Boolean> e : HELD.entrySet()) {
            boolean held = !(Boolean) call("tryOpenReport", e.getKey());
            if (held != e.getValue()) {
                e.setValue(held);
                Trace.add("lock", "openReport", e.getKey(), "held", held);
            }
        }
    }
}
