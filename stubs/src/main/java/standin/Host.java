// Stand-in for the host platform: the runner that opens a form and plays a script of user actions on it.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * {@code standin.Host [script.json]}: opens the form of the script (with none, the app home of app "emr"),
 * plays its steps and prints, one JSON line each, what every step changed.
 * <pre>
 * { "data":   { "&lt;entity&gt;": [ {"id": 1, "number": "M1", "model": 1, ...} ] },   rows put in the store first
 *   "openReports": [ "&lt;page id&gt;", ... ],   report pages open in tabs, each holding its open-report lock
 *   "form":   "&lt;form id or plug-in class&gt;",
 *   "params": { "pkId": 5, "appId": "emr", "status": "EDIT", "&lt;custom parameter&gt;": value },
 *   "steps":  [ {"set": f, "value": v (a {"zh_CN": text} object is a multi-language text), "row": n, "entry": e}, {"click": key}, {"item": key, "on": toolbar},
 *               {"op": key}, {"select": [pk, ...], "on": list}, {"answer": "Yes"}, {"return": data},
 *               {"f7": field, "row": n}, {"tab": key, "on": tab}, {"closeTabs": [key, ...], "on": tab},
 *               {"node": id, "on": tree}, {"hyperlink": field, "row": n, "on": grid}, {"rowClick": n, "on": grid},
 *               {"event": key, "name": eventName, "args": text} ] }
 * </pre>
 * Steps act on the newest open form, or on the newest open form of {"form": id} given in the step; a click, or a
 * step naming a control with "on", acts on the newest open form that already has that control.
 */
public final class Host {
    public static final String APP_HOME = "kd.epm.emr.formplugin.EmrBizAppHomePlugin";

    private final Consumer<String> out;
    private final List<String> lines = new ArrayList<>();
    private FormView root;
    private int stepNo;
    /** The step names its form: a control it names is that form's. */
    private boolean explicitForm;

    private Host(Consumer<String> out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String script = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8) : null;
        new Host(System.out::println).play(script);
    }

    /** Runs a script in-process (tests); the printed lines are kept on the returned host. */
    public static Host run(String scriptJson) {
        Host h = new Host(s -> { });
        h.play(scriptJson);
        return h;
    }

    public List<String> getLines() {
        return lines;
    }

    /** The form the script opened. */
    public FormView getView() {
        return root;
    }

    /** The view the next step acts on: the last opened view still open. */
    public FormView getActiveView() {
        FormView active = root;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (!v.isClosed()) {
                active = (FormView) v;
            }
        }
        return active;
    }

    private void flush() {
        for (String line : Trace.drain()) {
            lines.add(line);
            out.accept(line);
        }
    }

    private void play(String scriptJson) {
        Trace.drain();
        SessionManager.getCurrent().clear();
        JSONObject script = scriptJson == null || scriptJson.trim().isEmpty() ? new JSONObject()
                : JSON.parseObject(scriptJson, Feature.OrderedField);
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            HostData.load(data);
        }
        JSONArray openReports = script.getJSONArray("openReports");
        if (openReports != null) {
            HostData.openReports(openReports.toJavaList(String.class));
        }
        flush();
        String form = script.getString("form");
        JSONObject params = script.getJSONObject("params");
        if (form == null) {
            form = APP_HOME;
        }
        try {
            root = FormView.open(showParameter(form, params == null ? new JSONObject() : params), null);
        } catch (RuntimeException | LinkageError e) {
            Trace.error("open " + form, e);
        }
        HostData.recordChanges();
        flush();
        JSONArray steps = script.getJSONArray("steps");
        if (steps == null) {
            return;
        }
        for (int i = 0; i < steps.size(); i++) {
            play(steps.getJSONObject(i));
        }
    }

    private void play(JSONObject step) {
        int n = ++stepNo;
        Trace.add("step", "n", n, "do", step);
        try {
            FormView.beginRequest();
            step(step);
        } catch (Throwable t) {
            Trace.error("step " + n, t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t);
        }
        try {
            FormView.endRequest();
        } catch (RuntimeException e) {
            Trace.error("step " + n, e);
        }
        HostData.recordChanges();
        flush();
    }

    /** Plays one more step (tests) and returns the lines it printed. */
    public List<String> step(String stepJson) {
        int from = lines.size();
        play(JSON.parseObject(stepJson, Feature.OrderedField));
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    private static FormShowParameter showParameter(String form, JSONObject params) {
        FormShowParameter p = params.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        if (form.contains(".")) {
            String formId = Registry.formOf(form);
            if (formId == null) {
                formId = form.substring(form.lastIndexOf('.') + 1).toLowerCase();
                p.addCustPlugin(form);
            }
            p.setFormId(formId);
        } else {
            p.setFormId(form);
        }
        p.setAppId(params.containsKey("appId") ? params.getString("appId") : "emr");
        if (params.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(params.getString("status")));
        } else if (params.containsKey("pkId")) {
            p.setStatus(OperationStatus.EDIT);
        }
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(params.get("pkId"));
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // whole numbers are ids and counts: the pages that open a form hand them over as Long
            p.setCustomParam(e.getKey(), e.getValue() instanceof Integer ? Long.valueOf((Integer) e.getValue()) : e.getValue());
        }
        return p;
    }

    private void step(JSONObject s) throws Exception {
        // each step is a new request: what the last one kept for its thread is gone
        kd.bos.cache.ThreadCache.clear();
        explicitForm = s.containsKey("form");
        FormView view = s.containsKey("form") ? viewOf(s.getString("form")) : getActiveView();
        if (s.containsKey("set")) {
            String field = s.getString("set");
            Object value = reference(field, s.get("value"));
            if (s.containsKey("entry")) {
                int row = s.getIntValue("row");
                view.getModel().setEntryCurrentRowIndex(s.getString("entry"), row);
                DynamicObject r = view.getModel().getEntryRowEntity(s.getString("entry"), row);
                if (r != null) {
                    r.getDynamicObjectType().ensureProperty(field, value);
                }
                view.getModel().setValue(field, value, row);
            } else if (s.containsKey("row")) {
                view.getModel().setValue(field, value, s.getIntValue("row"));
            } else {
                view.getModel().setValue(field, value);
            }
        } else if (s.containsKey("click")) {
            control(view, s.getString("click")).fireClick();
        } else if (s.containsKey("item")) {
            call(control(view, s.getString("on")), "fireItemClick", s.getString("item"));
        } else if (s.containsKey("op")) {
            view.invokeOperation(s.getString("op"));
        } else if (s.containsKey("select")) {
            call(control(view, s.containsKey("on") ? s.getString("on") : "billlistap"), "fireSelect",
                    (Object) s.getJSONArray("select").stream().map(v -> v instanceof Integer ? (Object) Long.valueOf((Integer) v) : v).toArray());
        } else if (s.containsKey("answer")) {
            if (!view.answer(MessageBoxResult.valueOf(s.getString("answer")))) {
                Trace.add("answer", "form", view.getEntityId(), "error", "no open message box");
            }
        } else if (s.containsKey("return")) {
            view.returnDataToParent(s.get("return"));
            view.close();
        } else if (s.containsKey("f7")) {
            view.newRequest();
            Control c = view.getControl(s.getString("f7"));
            if (s.containsKey("row")) {
                call(c, "fireBeforeF7Select", s.getIntValue("row"));
            } else {
                call(c, "fireBeforeF7Select");
            }
        } else if (s.containsKey("tab")) {
            call(control(view, s.containsKey("on") ? s.getString("on") : firstKey(view, "fireTabSelect")),
                    "fireTabSelect", s.getString("tab"));
        } else if (s.containsKey("closeTabs")) {
            call(control(view, s.getString("on")), "fireTabClose", s.getJSONArray("closeTabs").toJavaList(String.class));
        } else if (s.containsKey("node")) {
            call(control(view, s.getString("on")), "fireTreeNodeClick", s.getString("node"));
        } else if (s.containsKey("hyperlink")) {
            String on = s.containsKey("on") ? s.getString("on") : firstKey(view, "fireHyperLinkClick");
            call(control(view, on), "fireHyperLinkClick", s.getString("hyperlink"), s.getIntValue("row"));
        } else if (s.containsKey("rowClick")) {
            call(control(view, s.getString("on")), "fireRowClick", s.getIntValue("rowClick"));
        } else if (s.containsKey("event")) {
            CustomEventArgs e = new CustomEventArgs(view, s.getString("event"),
                    s.containsKey("name") ? s.getString("name") : s.getString("event"), s.getString("args"));
            view.getPlugInProxy().fire("customEvent", p -> p.customEvent(e));
        } else {
            Trace.add("step", "error", "unknown step");
        }
    }

    /** A number given for a field named like a stored entity (its number or the part after the last "_") is that row. */
    private static Object reference(String field, Object value) {
        if (value instanceof JSONObject && !((JSONObject) value).isEmpty()
                && ((JSONObject) value).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
            // {"zh_CN": "..."}: a multi-language text, as a person types it in each language
            OrmLocaleValue text = new OrmLocaleValue();
            ((JSONObject) value).forEach((k, v) -> text.put(k, String.valueOf(v)));
            return text;
        }
        if (!(value instanceof Number)) {
            return value;
        }
        for (String entity : Store.get().entities()) {
            if (entity.equals(field) || entity.endsWith("_" + field)) {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(value, entity);
                if (row != null) {
                    return row;
                }
            }
        }
        return value;
    }

    /** The newest open view of a form id. */
    private static FormView viewOf(String formId) {
        List<IFormView> views = new ArrayList<>(SessionManager.getCurrent().getViews());
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).isClosed() && formId.equals(views.get(i).getEntityId())) {
                return (FormView) views.get(i);
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    /** The control of a key: from the newest open view that already made it, else from the active view. */
    private Control control(FormView active, String key) {
        if (!active.isClosed() && (explicitForm || active.getControls().containsKey(key))) {
            return active.getControl(key);
        }
        List<IFormView> views = new ArrayList<>(SessionManager.getCurrent().getViews());
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = (FormView) views.get(i);
            if (!v.isClosed() && v.getControls().containsKey(key)) {
                v.newRequest();
                return v.getControl(key);
            }
        }
        active.newRequest();
        return active.getControl(key);
    }

    /** The key of the first control of the view that can fire the event. */
    private static String firstKey(FormView view, String method) {
        for (Map.Entry<String, Control> e : view.getControls().entrySet()) {
            for (Method m : e.getValue().getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    return e.getKey();
                }
            }
        }
        throw new IllegalArgumentException("no control of " + view.getEntityId() + " has " + method);
    }

    /** Calls a control's public fire method by name (the control classes may come later). */
    private static void call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] a = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                a[i] = convert(args[i], types[i]);
            }
            m.invoke(target, a);
            return;
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no " + method + " with " + args.length + " argument(s)");
    }

    private static Object convert(Object v, Class<?> type) {
        if (v instanceof Object[] && type.isArray() && !type.getComponentType().isInstance(v)) {
            Object[] src = (Object[]) v;
            Object arr = Array.newInstance(type.getComponentType(), src.length);
            for (int i = 0; i < src.length; i++) {
                Array.set(arr, i, convert(src[i], type.getComponentType()));
            }
            return arr;
        }
        if (v instanceof Object[] && List.class.isAssignableFrom(type)) {
            return new ArrayList<>(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Number && (type == long.class || type == Long.class)) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number && (type == int.class || type == Integer.class)) {
            return ((Number) v).intValue();
        }
        if (v != null && type == String.class) {
            return String.valueOf(v);
        }
        return v;
    }
}
