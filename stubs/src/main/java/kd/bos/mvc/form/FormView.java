// Stand-in for the host platform (kd.bos): the in-memory form view, its lifecycle and what a person would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import standin.Layouts;
import standin.Registry;
import standin.Trace;

public class FormView implements IFormView {
    private static int pageSeq;
    private static int requestNo;

    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormViewPluginProxy plugInProxy = new FormViewPluginProxy();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<Object[]> pendingConfirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private IDataModel model;
    private Object returnData;
    private boolean closed;
    private boolean saved;
    private String billFormId;
    private final List<String> pluginClasses = new ArrayList<>();
    private int requestSeen = requestNo;
    private boolean pluginsDestroyed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        services.put(IPageCache.class, new PageCache());
        services.put(IClientViewProxy.class, new ClientViewProxy(parameter.getFormId()));
        services.put(FormViewPluginProxy.class, plugInProxy);
    }

    /** Opens a form: creates its registered plug-ins and runs the host's lifecycle on them. */
    public static FormView open(FormShowParameter p, FormView parent) {
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pageSeq));
        }
        String formId = p.getFormId();
        if (formId == null && billFormIdOf(p) != null) {
            // as on the host, a list opened with only its bill form id is the standard list form
            p.setFormId("bos_list");
        }
        FormView v = newView(p, parent);
        SessionManager.getCurrent().put(p.getPageId(), v);
        List<String> classes = new ArrayList<>(p.getFormConfig() != null ? p.getFormConfig().getPlugins() : Registry.plugins(formId));
        // an F7 list (bos_listf7) shows its base entity's rows: the plug-ins of that entity's edit page are not its own
        if (classes.isEmpty() && billFormIdOf(p) != null && !"bos_listf7".equals(formId)) {
            classes.addAll(Registry.plugins(billFormIdOf(p)));
        }
        classes.addAll(p.getCustPlugins());
        v.pluginClasses.addAll(classes);
        v.createPlugins();
        Trace.add("open", "form", p.getFormId(), "pageId", p.getPageId(), "plugins", classes);
        FormDataModel m = new FormDataModel(v);
        v.model = m;
        // the page's entity as its layout names it (a list opened with only a bill form id: the bill form's)
        MainEntityType original = EntityMetadataCache.getDataEntityType(
                Layouts.entity(formId != null ? formId : billFormIdOf(p)));
        m.setEntityType(original);
        m.createNewData();
        FormViewPluginProxy px = v.plugInProxy;
        px.fire("initialize", IFormPlugin::initialize);
        px.fire("registerListener", pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        px.fire("preOpenForm", pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                v.record("error", pre.getCancelMessage());
            }
            v.closed = true;
            Trace.add("close", "form", p.getFormId(), "pageId", p.getPageId(), "cancelled", true);
            return v;
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(v, original);
        px.fire("getEntityType", pl -> pl.getEntityType(typeArgs));
        m.setEntityType(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : original);
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : p.getCustomParam("pkId");
        if (pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk))) {
            m.load(pk);
            px.fire("afterLoadData", pl -> pl.afterLoadData(new EventObject(v)));
        } else {
            m.setCreatingNewData(true);
            try {
                m.createNewData();
                px.fire("afterCreateNewData", pl -> pl.afterCreateNewData(new EventObject(m)));
            } finally {
                m.setCreatingNewData(false);
            }
        }
        px.fire("beforeBindData", pl -> pl.beforeBindData(new EventObject(v)));
        px.fire("afterBindData", pl -> pl.afterBindData(new EventObject(v)));
        // the page is shown: its lists read their rows, with the filters its plug-ins have set by now
        if (v instanceof kd.bos.list.IListView) {
            v.getControl("billlistap");
        }
        for (Control c : new ArrayList<>(v.controls.values())) {
            if (c instanceof kd.bos.list.BillList) {
                try {
                    ((kd.bos.list.BillList) c).refresh();
                } catch (RuntimeException e) {
                    Trace.error("show " + p.getFormId(), e);
                }
            }
        }
        return v;
    }

    /** Creates the view's plug-ins anew, as the host does for each request; their state lives in the page cache and model. */
    private void createPlugins() {
        destroyPlugins();
        pluginsDestroyed = false;
        plugInProxy.getPlugIns().clear();
        for (String c : pluginClasses) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(c).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugInProxy.registerPlugIn(plugin);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Trace.error("create plug-in " + c, e);
            }
        }
    }

    /** The request is over for the view's plug-ins: they get destory once. */
    private void destroyPlugins() {
        if (!pluginsDestroyed && !plugInProxy.getPlugIns().isEmpty()) {
            pluginsDestroyed = true;
            plugInProxy.fire("destory", IFormPlugin::destory);
        }
    }

    /** The plug-ins of this request: a view first reached in a new request gets new ones (see newRequest), and so does a
     * view reached between requests (a test driving a control) after its plug-ins were destroyed. */
    private FormViewPluginProxy proxy() {
        if ((requestSeen != requestNo || !inRequest && pluginsDestroyed) && !closed) {
            newRequest();
        }
        return plugInProxy;
    }

    /** The bill form id of a list parameter (its plug-ins are registered under it when the form id has none). */
    private static String billFormIdOf(FormShowParameter p) {
        try {
            Object id = p.getClass().getMethod("getBillFormId").invoke(p);
            return id == null ? null : String.valueOf(id);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A list form (opened with a ListShowParameter) gets the host's list view, any other form a FormView. */
    private static FormView newView(FormShowParameter p, FormView parent) {
        if ("kd.bos.list.ListShowParameter".equals(p.getClass().getName())) {
            try {
                return (FormView) Class.forName("kd.bos.mvc.list.ListView")
                        .getDeclaredConstructor(FormShowParameter.class, FormView.class).newInstance(p, parent);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                // no list view yet: the plain view stands in
            }
        }
        return new FormView(p, parent);
    }

    private static boolean inRequest;
    private static final List<FormView> PENDING_CLOSE = new ArrayList<>();

    /** A user request starts: pages asked to close stay open until it ends. */
    public static void beginRequest() {
        inRequest = true;
        requestNo++;
    }

    /** The request ends: the pages asked to close are closed, their callbacks fired; the plug-ins of the pages it
     * reached are destroyed (destory), as the host does after each request. */
    public static void endRequest() {
        inRequest = false;
        List<FormView> pending = new ArrayList<>(PENDING_CLOSE);
        PENDING_CLOSE.clear();
        pending.forEach(FormView::close);
        for (kd.bos.form.IFormView v : new ArrayList<>(SessionManager.getCurrent().getViews())) {
            if (v instanceof FormView && !v.isClosed() && ((FormView) v).requestSeen == requestNo) {
                ((FormView) v).destroyPlugins();
            }
        }
    }

    /** A user action is a new request: as the host does per request, the plug-ins are created anew, controls are handed
     * out and the plug-ins initialize and register their listeners. */
    public void newRequest() {
        requestSeen = requestNo;
        createPlugins();
        for (Map.Entry<String, Control> e : new ArrayList<>(controls.entrySet())) {
            Control c = e.getValue();
            for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                        try {
                            f.setAccessible(true);
                            ((Collection<?>) f.get(c)).clear();
                        } catch (IllegalAccessException x) {
                            throw new IllegalStateException(x);
                        }
                    }
                }
            }
            OnGetControlArgs args = new OnGetControlArgs(this, e.getKey());
            args.setControl(c);
            plugInProxy.fire("onGetControl", pl -> pl.onGetControl(args));
            if (args.getControl() != null && args.getControl() != c) {
                args.getControl().setKey(e.getKey());
                args.getControl().setView(this);
                controls.put(e.getKey(), args.getControl());
            }
        }
        plugInProxy.fire("initialize", IFormPlugin::initialize);
        plugInProxy.fire("registerListener", pl -> pl.registerListener(new EventObject(this)));
    }

    public FormViewPluginProxy getPlugInProxy() {
        return proxy();
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    private void record(String kind, String text) {
        messages.add(kind + ": " + text);
        Trace.add("message", "form", parameter.getFormId(), "kind", kind, "text", text);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return (IPageCache) services.get(IPageCache.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        FormViewPluginProxy px = proxy();
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            px.fire("onGetControl", pl -> pl.onGetControl(args));
            c = args.getControl() != null ? args.getControl() : newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The control class of a key: the registry's, else a default by the key's name or the type of the field of that key. */
    private Control newControl(String key) {
        // The host builds a control from the form's layout metadata; here the registry's class is
        // tried first, then the key's name decides in this order, e.g. "tbmain" gives Toolbar,
        // "tabpageap1" TabPage and "entryentity" EntryGrid, and a key that matches nothing and is
        // no basedata or entry field gets a plain Control.
        String name = Registry.control(parameter.getFormId(), key);
        if (name == null) {
            String k = key.toLowerCase();
            if (k.contains("toolbar") || k.startsWith("tb")) {
                name = "kd.bos.form.control.Toolbar";
            } else if (k.contains("tabpage")) {
                name = "kd.bos.form.container.TabPage";
            } else if (k.contains("tab") && !k.contains("table")) {
                name = "kd.bos.form.container.Tab";
            } else if (k.contains("treeentry")) {
                name = "kd.bos.form.control.TreeEntryGrid";
            } else if (k.contains("tree")) {
                name = "kd.bos.form.control.TreeView";
            } else if (k.contains("billlist") || k.endsWith("listap")) {
                name = "kd.bos.list.BillList";
            } else if (k.contains("entryentity")) {
                name = "kd.bos.form.control.EntryGrid";
            } else if (k.startsWith("search")) {
                name = "kd.bos.form.control.Search";
            } else if (k.contains("attachmentpanel")) {
                name = "kd.bos.form.control.AttachmentPanel";
            } else if (k.contains("spread")) {
                name = "kd.bos.form.spread.Spread";
            } else if (k.startsWith("btn")) {
                name = "kd.bos.form.control.Button";
            } else if (k.startsWith("lbl") || k.contains("label")) {
                name = "kd.bos.form.control.Label";
            } else if (model != null && model.getDataEntity() != null) {
                // a field of the page's entity: a basedata field is edited in its F7 (a multi-select one holds rows of fbasedataid),
                // an entry is shown in its entry grid
                Object p = model.getDataEntity().getDynamicObjectType().getProperty(key);
                if (p instanceof kd.bos.entity.property.BasedataProp) {
                    name = "kd.bos.form.field.BasedataEdit";
                } else if (p instanceof kd.bos.entity.property.EntryProp) {
                    boolean multi = ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") != null;
                    name = multi ? "kd.bos.form.field.MulBasedataEdit" : "kd.bos.form.control.EntryGrid";
                }
            }
        }
        if (name != null) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                // the control class is not there: the base control stands in
            }
        }
        return new Control();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        if (parent == null) {
            return null;
        }
        FormView v = parent;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return (T) (type == FormViewPluginProxy.class ? proxy() : services.get(type));
    }

    @Override
    public <T> void addService(Class<T> type, Object service) {
        services.put(type, service);
    }

    @Override
    public void showForm(FormShowParameter p) {
        // On the host showForm only queues the page for the client, which opens it in a later
        // request; here open runs the child's whole lifecycle, through afterBindData, before
        // showForm returns, so plug-in code after the call already sees the child in children.
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getParentFormId() == null) {
            p.setParentFormId(parameter.getFormId());
        }
        if (p.getAppId() == null) {
            p.setAppId(parameter.getAppId());
        }
        Trace.add("showForm", "from", parameter.getFormId(), "form", p.describe());
        String target = p.getOpenStyle().getTargetKey();
        if (target != null && p.getPageId() == null) {
            p.setPageId("page" + (++pageSeq));
        }
        Control targetControl = target == null ? null : controls.get(target);
        if (target != null && targetControl == null && getMainView() != null) {
            targetControl = ((FormView) getMainView()).controls.get(target);
        }
        if (targetControl instanceof Tab) {
            ((Tab) targetControl).addTab(p.getPageId());
        }
        children.add(open(p, this));
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The host shows the message in a box of the given type; here the type is dropped and only
        // the text is recorded, e.g. ("Saved", "Row 2", type) records "message: Saved | Row 2".
        record("message", detail == null ? message : message + " | " + detail);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The host keeps the tip on screen for the given delay; here the delay is ignored and the
        // tip is recorded as by the one-argument form.
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int delay) {
        // The delay is ignored here, as in showTipNotification.
        record("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(null, message, null, options, null, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(null, message, null, options, types, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack) {
        showConfirm(null, message, detail, options, types, callBack, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        showConfirm(null, message, detail, options, types, callBack, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(null, message, detail, options, types, callBack, buttonNames, customValue);
    }

    /** Records a message box; it stays open until a person answers it (see answer). */
    @Override
    public void showConfirm(String title, String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        // The host shows the title, detail, buttons and confirm type to the user; here only the
        // listener and customValue are kept for answer, the title, types and buttonNames go
        // nowhere, and the detail reaches only the trace.
        pendingConfirms.add(new Object[] {callBack, customValue});
        Trace.add("confirm", "form", parameter.getFormId(), "text", message, "detail", detail,
                "options", String.valueOf(options), "callBack", callBack == null ? null : callBack.getCallBackId());
    }

    /** A person answers the last open message box: its listener's plug-in gets confirmCallBack. */
    public boolean answer(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            return false;
        }
        Object[] confirm = pendingConfirms.remove(pendingConfirms.size() - 1);
        ConfirmCallBackListener l = (ConfirmCallBackListener) confirm[0];
        Trace.add("answer", "form", parameter.getFormId(), "callBack", l == null ? null : l.getCallBackId(),
                "result", String.valueOf(result));
        if (l == null) {
            return true;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        evt.setCustomVaule((String) confirm[1]);
        proxy().fire("confirmCallBack", pl -> {
            // the listener's plug-in is found by its class: the one that asked lived in an earlier request
            if (l.getPlugin() == null || l.getPlugin().getClass() == pl.getClass()) {
                pl.confirmCallBack(evt);
            }
        });
        return true;
    }

    public boolean hasPendingConfirm() {
        return !pendingConfirms.isEmpty();
    }

    private void setState(Map<String, Boolean> states, String what, Boolean value, String... keys) {
        for (String k : keys) {
            states.put(k, value);
        }
        Trace.add(what, "form", parameter.getFormId(), "keys", Arrays.asList(keys), "value", value);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        // The host sends the visibility to the client; here it is only stored per key and traced,
        // and a later call for the same key overwrites the earlier value.
        setState(visible, "visible", value, keys);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        setState(enabled, "enable", value, keys);
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            // The host enables or locks a field on one entry row; here key and row are joined, so
            // (true, 3, "qty") stores "qty#3" = true beside, not in place of, any whole-field
            // entry "qty".
            enabled.put(k + "#" + row, value);
        }
        Trace.add("enable", "form", parameter.getFormId(), "row", row, "keys", Arrays.asList(keys), "value", value);
    }

    /** The entry grid an entry operation (move rows, ...) acts on, while it runs. */
    private String operationEntry;

    /** Runs an entry grid's operation on the grid's entry. */
    public OperationResult invokeOperation(String operateKey, String entryKey) {
        operationEntry = entryKey;
        try {
            return invokeOperation(operateKey);
        } finally {
            operationEntry = null;
        }
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation's work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        // "<type> <entry>": an entry operation is bound to the entry grid the form declares, else to the grid it runs on
        String[] bound = Registry.operationType(parameter.getFormId(), operateKey).split(" ");
        String type = bound[0];
        String entry = bound.length > 1 ? bound[1] : operationEntry;
        AbstractOperate op = newOperate(type);
        op.setView(this);
        op.setOperateKey(operateKey);
        op.setType(type);
        // as the host, the operation carries the name its form's operation metadata gives it
        op.getOption().setVariableValue("operatename", Registry.operationName(parameter.getFormId(), operateKey));
        if (op instanceof kd.bos.form.operate.EntryGridOperate && entry != null) {
            ((kd.bos.form.operate.EntryGridOperate) op).setEntryKey(entry);
        }
        ListSelectedRowCollection selected = getSelectedRows();
        if (op instanceof FormOperate) {
            ((FormOperate) op).setListSelectedData(selected);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        proxy().fire("beforeDoOperation", pl -> pl.beforeDoOperation(before));
        if (before.isCancel()) {
            Trace.add("operation", "form", parameter.getFormId(), "key", operateKey, "cancelled", true);
            if (before.getCancelMessage() != null) {
                record("error", before.getCancelMessage());
            }
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = op.invokeOperation();
        saved |= result.isSuccess() && ("save".equals(type) || "submit".equals(type));
        Trace.add("operation", "form", parameter.getFormId(), "key", operateKey, "success", result.isSuccess());
        if (!result.isSuccess() && !result.getAllErrorInfo().isEmpty()) {
            // as the host, the view shows what the operation refused
            record("error", result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        proxy().fire("afterDoOperation", pl -> pl.afterDoOperation(after));
        return result;
    }

    /** The operation class of an operation type. */
    private static AbstractOperate newOperate(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "newentry":
                return new NewEntry();
            case "deleteentry":
                return new DeleteEntry();
            case "insertentry":
                return new kd.bos.form.operate.formop.InsertEntry();
            case "moveentryup":
                return new MoveEntryUp();
            case "moveentrydown":
                return new MoveEntryDown();
            // Any type not named above runs as a plain FormOperate rather than as the host's own
            // operation class for that type, so its work is only what FormOperate does.
            default:
                return new FormOperate();
        }
    }

    /** The rows selected in the view's list, when it shows one. */
    protected ListSelectedRowCollection getSelectedRows() {
        for (Control c : controls.values()) {
            try {
                Object rows = c.getClass().getMethod("getSelectedRows").invoke(c);
                if (rows instanceof ListSelectedRowCollection) {
                    return (ListSelectedRowCollection) rows;
                }
            } catch (ReflectiveOperationException e) {
                // not a list control
            }
        }
        return new ListSelectedRowCollection();
    }

    @Override
    public void setFormTitle(Object title) {
        parameter.setCaption(String.valueOf(title));
        Trace.add("title", "form", parameter.getFormId(), "text", String.valueOf(title));
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Trace.add("status", "form", parameter.getFormId(), "value", String.valueOf(status));
    }

    @Override
    public void updateView() {
        // the in-memory view shows the model as it is; nothing is sent
    }

    @Override
    public void updateView(String key) {
        // as updateView()
    }

    @Override
    public void updateView(String key, int row) {
        // as updateView()
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The host sends this metadata to the client to change the control there; here it is only
        // traced, and the VectorElement items below are the one part acted on.
        Trace.add("metadata", "form", parameter.getFormId(), "key", key, "value", Trace.show(metadata));
        // vector items added at run time are vector controls (a plain control asked for before is replaced)
        Object items = metadata == null ? null : metadata.get("items");
        if (items instanceof java.util.Collection) {
            for (Object item : (java.util.Collection<?>) items) {
                if (item instanceof Map && "VectorElement".equals(((Map<?, ?>) item).get("type"))) {
                    String k = String.valueOf(((Map<?, ?>) item).get("key"));
                    Control old = controls.get(k);
                    if (old == null || old.getClass() == Control.class) {
                        Control v = new kd.bos.form.control.Vector();
                        v.setKey(k);
                        v.setView(this);
                        controls.put(k, v);
                    }
                }
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Trace.add("return", "form", parameter.getFormId(), "data", Trace.show(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /** Closes the view; the parent's plug-in named in the CloseCallBack gets closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (inRequest) {
            // the host closes a page when the request that asked for it ends, with the data returned last
            if (!PENDING_CLOSE.contains(this)) {
                PENDING_CLOSE.add(this);
            }
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        proxy().fire("beforeClosed", pl -> pl.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        Trace.add("close", "form", parameter.getFormId(), "pageId", getPageId());
        plugInProxy.fire("pageRelease", pl -> pl.pageRelease(new EventObject(this)));
        destroyPlugins();
        SessionManager.getCurrent().remove(getPageId());
        kd.bos.form.CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null && parent != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            evt.setView(this);
            parent.proxy().fire("closedCallBack", pl -> {
                if (cb.getPlugin() != null ? cb.getPlugin().getClass() == pl.getClass() : pl.getClass().getName().equals(cb.getControllerClassName())) {
                    pl.closedCallBack(evt);
                }
            });
        }
        if (parent != null) {
            // a bill a list opened and saved: as the host's list view, the list reads its rows again
            new ArrayList<>(parent.controls.values()).stream().filter(c -> c instanceof kd.bos.list.BillList)
                    .forEach(c -> ((kd.bos.list.BillList) c).billClosed(getPageId(), saved));
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void activate() {
        // The host brings the page to the front on the client; here the call is only traced.
        Trace.add("activate", "form", parameter.getFormId(), "pageId", getPageId());
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the views are in one process: another view's changes are already recorded
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        ((IClientViewProxy) services.get(IClientViewProxy.class)).addAction(command, args);
    }

    @Override
    public void showLoading(Object message) {
        Trace.add("loading", "form", parameter.getFormId(), "text", String.valueOf(message));
    }

    @Override
    public void hideLoading() {
        // the loading mask is gone once the step is done
    }

    @Override
    public void download(String url) {
        ((IClientViewProxy) services.get(IClientViewProxy.class)).addAction("download", url);
    }

    @Override
    public void cacheFormShowParameter() {
        // the parameter object is kept by the view itself
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            getControl(k);
        }
    }

    @Override
    public String getBillFormId() {
        return billFormId != null ? billFormId : billFormIdOf(parameter) != null ? billFormIdOf(parameter) : parameter.getFormId();
    }

    @Override
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
