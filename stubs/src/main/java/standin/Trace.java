// Stand-in for the host platform: the journal of what a person would see, printed by standin.Host.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects journal lines as JSON in one process-wide list until drain takes them; add puts the
 * kind under "change", then the pairs in order, and drops a trailing key that has no value.
 */
public final class Trace {
    private static final List<String> LINES = new ArrayList<>();

    private Trace() {
    }

    /** Records one change as a JSON line: kind, then key/value pairs. */
    public static synchronized void add(String kind, Object... kv) {
        JSONObject o = new JSONObject(true);
        o.put("change", kind);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        LINES.add(JSON.toJSONString(o, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
    }

    /** A value as printed: rows by their pk, collections and maps element by element. */
    public static Object show(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return show(((DynamicObject) v).getPkValue());
        }
        if (v instanceof java.util.Map) {
            JSONObject o = new JSONObject(true);
            ((java.util.Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), show(x)));
            return o;
        }
        if (v instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Iterable<?>) v) {
                l.add(show(x));
            }
            return l;
        }
        if (v instanceof Object[]) {
            return show(java.util.Arrays.asList((Object[]) v));
        }
        return String.valueOf(v);
    }

    public static void error(String where, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        add("exception", "in", where, "error", String.valueOf(t), "stack", sw.toString());
    }

    /** Takes the lines recorded since the last call. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
