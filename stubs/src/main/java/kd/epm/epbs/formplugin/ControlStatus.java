// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): enable/visible state of controls set by several sources of one page.
package kd.epm.epbs.formplugin;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;

/** Each source (prefix) keeps its own wish per control; a control is enabled/visible only if every source agrees. */
final class ControlStatus {
    private static final String CACHE = "multi_control_status";

    private ControlStatus() {
    }

    private static JSONObject all(IPageCache cache) {
        String json = cache.get(CACHE);
        return json == null ? new JSONObject() : JSON.parseObject(json);
    }

    private static boolean set(IPageCache cache, String kind, String prefix, boolean value, String key) {
        JSONObject all = all(cache);
        JSONObject states = all.getJSONObject(key + "." + kind);
        if (states == null) {
            states = new JSONObject();
            all.put(key + "." + kind, states);
        }
        states.put(prefix, value);
        cache.put(CACHE, all.toJSONString());
        boolean result = true;
        for (Object v : states.values()) {
            result = result && Boolean.TRUE.equals(v);
        }
        return result;
    }

    static void setEnable(IFormView view, IPageCache cache, String prefix, boolean enable, String... keys) {
        for (String key : keys) {
            view.setEnable(set(cache, "enable", prefix, enable, key), key);
        }
    }

    /** A control nobody set yet starts from defaultVisible. */
    static void setVisible(IFormView view, IPageCache cache, String prefix, boolean visible, boolean defaultVisible, String... keys) {
        for (String key : keys) {
            if (!all(cache).containsKey(key + ".visible") && !defaultVisible) {
                set(cache, "visible", "", false, key);
            }
            view.setVisible(set(cache, "visible", prefix, visible, key), key);
        }
    }

    /** Forgets what every source set for the keys; they become enabled and visible as given. */
    static void resetStatusByKeys(IFormView view, IPageCache cache, boolean status, Collection<String> keys) {
        JSONObject all = all(cache);
        for (String key : keys) {
            all.remove(key + ".enable");
            all.remove(key + ".visible");
            view.setEnable(status, key);
            view.setVisible(status, key);
        }
        cache.put(CACHE, all.toJSONString());
    }

    /** Forgets what was set for the fields of a dynamic page. */
    static void resetMultiControlInfo(IFormView view, IPageCache cache, Page page) {
        if (page == null) {
            return;
        }
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (Area area : page.getAreaList()) {
            for (Element e : area.getElementListList()) {
                keys.add(e.getSign());
            }
        }
        resetStatusByKeys(view, cache, true, keys);
    }

    /** One line per control and state: which source set what. */
    static String getMultiContrlInfo(IPageCache cache) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : all(cache).entrySet()) {
            text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return text.toString();
    }
}
