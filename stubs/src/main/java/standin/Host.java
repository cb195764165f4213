// Stand-in for the host platform: the runner that opens a form and plays a script of user actions on it.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.Spread;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;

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
 *               {"hyperlink": column, "link": key, "row": n}  click one of the links a cell of the column shows (the link's key)
 *               {"check": id, "on": tree, "checked": false}   tick a tree node (untick it with "checked": false)
 *               {"event": key, "name": eventName, "args": text},
 *               {"cellClick": field, "row": n, "on": grid}, {"cellDoubleClick": field, "row": n, "on": grid},
 *               {"moveUp": n, "on": grid}, {"moveDown": n, "on": grid, "op": key}   (the row moves; op defaults to moveentryup/down)
 *               {"cells": "B2:C3", "on": spread}              select cells of a sheet
 *               {"type": {"C2": 250, "B3": "x"}, "on": spread}  type values into cells
 *               {"invoke": method, "data": d, "on": spread}    the sheet client calls a plug-in method (context menu, call-backs)
 *               {"sheetJson": json, "on": spread}             the client answers the page's getSpreadJson with the sheet's json
 *               {"spread": action, "post": {...}, "on": spread} any other action the sheet client posts
 *               {"upload": name, "rows": [[..]] | "text": t | "path": file | "download": true, "on": key}
 *                                                           a file (a workbook of the rows, a text, a file on disk, or the one
 *                                                           downloaded last) uploaded into an attachment panel (attachmentpanelap)
 *               {"pick": [pk, ...]}                           pick rows in the open F7 list and confirm (a field that opened it
 *                                                           takes them and fires afterF7Select)
 *               {"code": text, "on": codeEdit}                type into a code editor
 *               {"poll": progressBar}                         the client polls a progress bar
 *               {"message": key or class, "data": d, "form": f} another page sends the page a message (data read as the class)
 *               {"search": text, "on": search}                type into a search box and press enter
 *               {"filter": {"field": value, ...}, "on": filterContainer}  search a filter container with values per field
 *             ] }
 * </pre>
 * Whole numbers in params, select, pick and return are Long. After each step the entry rows of the open pages that
 * changed are printed ({"change": "rows"}).
 * Steps act on the newest open form, or on the newest open form of {"form": id} given in the step, or on the page embedded
 * in the container {"in": key} (of that form id, when given); a click, or a step naming a control with "on", acts on the newest open form that already has that control (a list page has its list).
 */
public final class Host {
    public static final String APP_HOME = "kd.epm.emr.formplugin.EmrBizAppHomePlugin";

    private final Consumer<String> out;
    private final List<String> lines = new ArrayList<>();
    /** The entry rows printed last, per page and entry. */
    private final Map<String, String> shownRows = new java.util.HashMap<>();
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
            // opening the page is a request too: it starts with no thread cache, its plug-ins are destroyed when it ends
            kd.bos.cache.ThreadCache.clear();
            FormView.beginRequest();
            root = FormView.open(showParameter(form, params == null ? new JSONObject() : params), null);
        } catch (RuntimeException | LinkageError e) {
            Trace.error("open " + form, e);
        }
        try {
            FormView.endRequest();
        } catch (RuntimeException e) {
            Trace.error("open " + form, e);
        }
        HostData.recordChanges();
        recordRows();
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
        recordRows();
        flush();
    }

    /** Prints the entry rows of the open pages as a step left them, where they changed (what the pages' grids show). */
    private void recordRows() {
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (v.isClosed() || v.getModel() == null || v.getModel().getDataEntity() == null) {
                continue;
            }
            for (Map.Entry<String, Object> e : new ArrayList<>(v.getModel().getDataEntity().getValues().entrySet())) {
                if (!(e.getValue() instanceof DynamicObjectCollection) || e.getValue() instanceof MulBasedataDynamicObjectCollection) {
                    continue;
                }
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) e.getValue()).forEach(r -> rows.add(Trace.show(r.getValues())));
                String text = JSON.toJSONString(rows);
                String before = shownRows.put(v.getPageId() + "." + e.getKey(), text);
                if (!text.equals(before == null ? "[]" : before)) {
                    Trace.add("rows", "form", v.getEntityId(), "entry", e.getKey(), "rows", rows);
                }
            }
        }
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
        explicitForm = s.containsKey("form") || s.containsKey("in");
        FormView view = s.containsKey("in") ? viewIn(s.getString("in"), s.getString("form"))
                : s.containsKey("form") ? viewOf(s.getString("form")) : getActiveView();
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
        } else if (s.containsKey("op") && !s.containsKey("moveUp") && !s.containsKey("moveDown")) {
            view.invokeOperation(s.getString("op"));
        } else if (s.containsKey("select")) {
            call(control(view, s.containsKey("on") ? s.getString("on") : "billlistap"), "fireSelect",
                    (Object) s.getJSONArray("select").stream().map(Host::longs).toArray());
        } else if (s.containsKey("answer")) {
            if (!view.answer(MessageBoxResult.valueOf(s.getString("answer")))) {
                Trace.add("answer", "form", view.getEntityId(), "error", "no open message box");
            }
        } else if (s.containsKey("return")) {
            view.returnDataToParent(longs(s.get("return")));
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
        } else if (s.containsKey("check")) {
            call(control(view, s.getString("on")), "fireTreeNodeCheck", s.getString("check"), !Boolean.FALSE.equals(s.getBoolean("checked")));
        } else if (s.containsKey("hyperlink")) {
            String on = s.containsKey("on") ? s.getString("on") : firstKey(view, "fireHyperLinkClick");
            if (s.containsKey("link")) {
                call(control(view, on), "fireListHyperLinkClick", s.getString("hyperlink"), s.getString("link"), s.getIntValue("row"));
            } else {
                call(control(view, on), "fireHyperLinkClick", s.getString("hyperlink"), s.getIntValue("row"));
            }
        } else if (s.containsKey("rowClick")) {
            call(control(view, s.getString("on")), "fireRowClick", s.getIntValue("rowClick"));
        } else if (s.containsKey("cellClick") || s.containsKey("cellDoubleClick")) {
            boolean twice = s.containsKey("cellDoubleClick");
            String field = s.getString(twice ? "cellDoubleClick" : "cellClick");
            String on = s.containsKey("on") ? s.getString("on") : firstKey(view, "fireCellDoubleClick");
            call(control(view, on), twice ? "fireCellDoubleClick" : "fireCellClick", field, s.getIntValue("row"));
        } else if (s.containsKey("moveUp") || s.containsKey("moveDown")) {
            boolean up = s.containsKey("moveUp");
            EntryGrid grid = (EntryGrid) control(view, s.getString("on"));
            grid.selectRows(s.getIntValue(up ? "moveUp" : "moveDown"));
            ((FormView) grid.getView()).invokeOperation(s.containsKey("op") ? s.getString("op") : up ? "moveentryup" : "moveentrydown", grid.getKey());
        } else if (s.containsKey("cells")) {
            int[] r = range(s.getString("cells"));
            Map<String, Object> post = new LinkedHashMap<>();
            post.put("selRows", between(r[0], r[2]));
            post.put("selCols", between(r[1], r[3]));
            post.put("startRow", r[0]);
            post.put("startCol", r[1]);
            post.put("endRow", r[2]);
            post.put("endCol", r[3]);
            spread(view, s).fireSpreadAction("selectedSpread", post);
        } else if (s.containsKey("type")) {
            List<Map<String, Object>> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : s.getJSONObject("type").entrySet()) {
                int[] r = range(e.getKey());
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("r", r[0]);
                v.put("c", r[1]);
                v.put("v", e.getValue());
                values.add(v);
            }
            spread(view, s).fireSpreadAction("updateCellValue", Collections.singletonMap("values", values));
        } else if (s.containsKey("invoke")) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invokemethod", s.getString("invoke"));
            params.put("data", s.get("data") instanceof JSON ? JSON.toJSONString(s.get("data")) : s.get("data"));
            spread(view, s).fireSpreadAction("invokePluginMethod", Collections.singletonMap("invokeParams", params));
        } else if (s.containsKey("sheetJson")) {
            Spread spread = spread(view, s);
            String callback = spreadJsonCallback((FormView) spread.getView(), spread.getKey());
            if (callback == null) {
                Trace.add("sheetJson", "form", spread.getView().getEntityId(), "error", "the page asked for no sheet json");
                return;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("invokemethod", callback);
            params.put("data", s.get("sheetJson") instanceof String ? s.get("sheetJson") : JSON.toJSONString(s.get("sheetJson")));
            spread.fireSpreadAction("invokePluginMethod", Collections.singletonMap("invokeParams", params));
        } else if (s.containsKey("spread")) {
            JSONObject post = s.getJSONObject("post");
            spread(view, s).fireSpreadAction(s.getString("spread"), post == null ? null : post);
        } else if (s.containsKey("upload")) {
            String name = s.getString("upload");
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", name);
            file.put("url", upload(name, s));
            String on = s.containsKey("on") ? s.getString("on") : "attachmentpanelap";
            ((AttachmentPanel) control(view, on)).fireUpload(file);
        } else if (s.containsKey("pick")) {
            pick(view, s.getJSONArray("pick").stream().map(Host::longs).toArray());
        } else if (s.containsKey("code")) {
            String on = s.containsKey("on") ? s.getString("on") : firstKey(view, "fireTextChange");
            ((CodeEdit) control(view, on)).fireTextChange(s.getString("code"));
        } else if (s.containsKey("poll")) {
            ((ProgressBar) control(view, s.getString("poll"))).fireProgress();
        } else if (s.containsKey("search")) {
            ((kd.bos.form.control.Search) control(view, s.getString("on"))).fireSearchEnter(s.getString("search"));
        } else if (s.containsKey("filter")) {
            // the filter container shows (its init), then the person searches with the values typed per field
            kd.bos.filter.FilterContainer c = (kd.bos.filter.FilterContainer) control(view, s.getString("on"));
            c.fireInit(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            List<Map<String, List<Object>>> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : s.getJSONObject("filter").entrySet()) {
                Map<String, List<Object>> v = new LinkedHashMap<>();
                v.put("FieldName", Collections.singletonList(e.getKey()));
                v.put("Value", e.getValue() instanceof JSONArray ? new ArrayList<>((JSONArray) e.getValue()) : Collections.singletonList(e.getValue()));
                values.add(v);
            }
            c.fireSearchClick(values);
        } else if (s.containsKey("message")) {
            message(view, s.getString("message"), s.get("data"));
        } else if (s.containsKey("event")) {
            CustomEventArgs e = new CustomEventArgs(view, s.getString("event"),
                    s.containsKey("name") ? s.getString("name") : s.getString("event"), s.getString("args"));
            view.getPlugInProxy().fire("customEvent", p -> p.customEvent(e));
        } else {
            Trace.add("step", "error", "unknown step");
        }
    }

    /** Whole numbers are ids and counts: the pages hand them over as Long (also inside objects and arrays). */
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        if (v instanceof JSONObject) {
            ((JSONObject) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).replaceAll(Host::longs);
        }
        return v;
    }

    /** A cell or range in A1 notation ("B2", "B2:C3"): first row, first column, last row, last column (from 0). */
    private static int[] range(String a1) {
        String[] ends = a1.toUpperCase().split(":");
        int[] r = new int[4];
        for (int i = 0; i < 2; i++) {
            String cell = ends[Math.min(i, ends.length - 1)];
            int col = 0;
            int k = 0;
            for (; k < cell.length() && Character.isLetter(cell.charAt(k)); k++) {
                col = col * 26 + cell.charAt(k) - 'A' + 1;
            }
            r[2 * i] = Integer.parseInt(cell.substring(k)) - 1;
            r[2 * i + 1] = col - 1;
        }
        return r;
    }

    private static List<Integer> between(int from, int to) {
        List<Integer> l = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            l.add(i);
        }
        return l;
    }

    /** The spread control a step names with "on", else the view's first spread. */
    private Spread spread(FormView view, JSONObject s) {
        return (Spread) control(view, s.containsKey("on") ? s.getString("on") : firstKey(view, "fireSpreadAction"));
    }

    /** The plug-in method the page named when it last asked the client for a spread's json (getSpreadJson). */
    private static String spreadJsonCallback(FormView view, String key) {
        List<Object[]> actions = view.getService(IClientViewProxy.class).getActions();
        for (int i = actions.size() - 1; i >= 0; i--) {
            Object[] a = actions.get(i);
            if (a.length == 3 && key.equals(a[0]) && "getSpreadJson".equals(a[1]) && ((Object[]) a[2]).length > 0
                    && ((Object[]) a[2])[0] instanceof Map) {
                return (String) ((Map<?, ?>) ((Object[]) a[2])[0]).get("invokeMethod");
            }
        }
        return null;
    }

    /** The file a person uploads, kept as a temporary file: a workbook of "rows", a "text", a "path" on disk, or
     * ("download": true) the file the pages last gave to download. Returns its url. */
    private String upload(String name, JSONObject s) throws java.io.IOException {
        if (s.getBooleanValue("download")) {
            for (int i = lines.size() - 1; i >= 0; i--) {
                JSONObject l = JSON.parseObject(lines.get(i));
                if ("download".equals(l.getString("action"))) {
                    return l.getString("param");
                }
            }
            throw new IllegalArgumentException("nothing was downloaded");
        }
        byte[] bytes;
        if (s.containsKey("rows")) {
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(name.replaceAll("\\.[^.]*$", ""));
                JSONArray rows = s.getJSONArray("rows");
                for (int r = 0; r < rows.size(); r++) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                    JSONArray cells = rows.getJSONArray(r);
                    for (int c = 0; c < cells.size(); c++) {
                        Object v = cells.get(c);
                        if (v instanceof Number) {
                            row.createCell(c).setCellValue(((Number) v).doubleValue());
                        } else if (v != null) {
                            row.createCell(c).setCellValue(String.valueOf(v));
                        }
                    }
                }
                book.write(out);
                bytes = out.toByteArray();
            }
        } else if (s.containsKey("text")) {
            bytes = s.getString("text").getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = Files.readAllBytes(Paths.get(s.getString("path")));
        }
        return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 3600);
    }

    /** A person picks rows (their pks) in the open F7 list and confirms: the list returns them and closes (its
     * beforeClosed runs); then, when a basedata field opened it and the page set no callback of its own, the field
     * takes them and fires afterF7Select, as the host does. */
    private void pick(FormView f7, Object[] pks) {
        BillList list = f7.getControl("billlistap");
        list.fireSelect(pks);
        f7.returnDataToParent(list.getSelectedRows());
        f7.close();
        FormView.endRequest();
        FormView.beginRequest();
        FormView parent = (FormView) f7.getParentView();
        if (parent == null || f7.getFormShowParameter().getCloseCallBack() != null) {
            return;
        }
        for (Map.Entry<String, Control> e : new ArrayList<>(parent.getControls().entrySet())) {
            if (e.getValue() instanceof BasedataEdit && ((BasedataEdit) e.getValue()).isF7Of(f7.getPageId())) {
                int row = ((BasedataEdit) e.getValue()).getF7Row();
                parent.newRequest();
                ((BasedataEdit) parent.getControl(e.getKey())).fireAfterF7Select(list.getSelectedRows(), row);
                return;
            }
        }
    }

    /** A page sends a message to the page of the step, which receives it (IConsumerService): "message" is its key, or
     * the class the data is read as (then the key is that class, as the pages send it). */
    private static void message(FormView target, String key, Object data) {
        Object payload = data;
        try {
            Class<?> type = Class.forName(key);
            payload = data == null ? type.getDeclaredConstructor().newInstance() : JSON.parseObject(JSON.toJSONString(data), type);
            key = type.toString();
        } catch (ReflectiveOperationException | LinkageError e) {
            // a plain key: the data goes as written
        }
        IConsumerService<Object, Object> consumer = IPluginProviderService.consumerOf(target);
        if (consumer == null) {
            Trace.add("message", "form", target.getEntityId(), "error", "the page receives no messages");
            return;
        }
        consumer.receiveMessage(new EpbsContext<>(key, payload));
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

    /** The newest open view shown in the container of that key (of the form id, when given). */
    private static FormView viewIn(String container, String formId) {
        List<IFormView> views = new ArrayList<>(SessionManager.getCurrent().getViews());
        for (int i = views.size() - 1; i >= 0; i--) {
            IFormView v = views.get(i);
            if (!v.isClosed() && container.equals(v.getFormShowParameter().getOpenStyle().getTargetKey())
                    && (formId == null || formId.equals(v.getEntityId()))) {
                return (FormView) v;
            }
        }
        throw new IllegalArgumentException("no open form in " + container);
    }

    /** The control of a key: from the newest open view that already made it, else from the active view. */
    private Control control(FormView active, String key) {
        // a list page has its list from the start
        if (!active.isClosed() && (explicitForm || active.getControls().containsKey(key)
                || active instanceof kd.bos.mvc.list.ListView && "billlistap".equals(key))) {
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
        // else a control the page only sent commands to (a sheet it filled through the client)
        for (Object[] a : view.getService(IClientViewProxy.class).getActions()) {
            if (a.length == 3 && a[0] instanceof String && !view.getControls().containsKey(a[0])) {
                for (Method m : view.getControl((String) a[0]).getClass().getMethods()) {
                    if (m.getName().equals(method)) {
                        return (String) a[0];
                    }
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
