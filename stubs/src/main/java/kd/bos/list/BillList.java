// Stand-in for the host platform (kd.bos): bill list control of the in-memory form runtime: reads its rows from the store (the list's entity,
// its filters, and what setFilter listeners add), lets plug-ins format the cells, keeps the selected rows and
// fires row clicks, hyperlink clicks and the opening of a row's bill.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListHyperLinkClickListener> listHyperLinkClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<Consumer<BeforePackageDataEvent>> beforePackageDataListeners = new ArrayList<>();
    private final List<Consumer<BeforeCreateListDataProviderArgs>> dataProviderListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createColumnsListeners = new ArrayList<>();
    private final ListContext context = new ListContext();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private DynamicObjectCollection rows;
    private List<IListColumn> columns;
    private String billFormId;
    private String orderBy;
    private FilterParameter filterParameter;
    private FilterParameter queryFilterParameter;
    private boolean clearSelection;
    private QFilter filter;
    private List<List<Object>> shownRows = new ArrayList<>();
    private int realCount;
    private final List<String> billPages = new ArrayList<>();

    // listeners

    public void addSetFilterListener(SetFilterListener l) {
        setFilterListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperClickListeners.add(l);
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener l) {
        listHyperLinkClickListeners.add(l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public void addListRowDoubleClickListener(ListRowClickListener l) {
        rowDoubleClickListeners.add(l);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> l) {
        packageDataListeners.add(l);
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> l) {
        beforePackageDataListeners.add(l);
    }

    public void addCreateListDataProviderListener(Consumer<BeforeCreateListDataProviderArgs> l) {
        dataProviderListeners.add(l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        createColumnsListeners.add(l);
    }

    /** The list plug-ins of the view (they get the list's events too). */
    private List<IListPlugin> plugins() {
        List<IListPlugin> out = new ArrayList<>();
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof IListPlugin) {
                    out.add((IListPlugin) p);
                }
            }
        }
        return out;
    }

    /** The list plug-ins and the listeners added, each once. */
    private List<ListRowClickListener> receivers(List<ListRowClickListener> added) {
        List<ListRowClickListener> out = new ArrayList<>(plugins());
        for (ListRowClickListener l : added) {
            if (!out.contains(l)) {
                out.add(l);
            }
        }
        return out;
    }

    // what the list shows

    /** The entity the list shows: the one set, else the list parameter's, else the view's. */
    public String getBillFormId() {
        if (billFormId == null && view.getFormShowParameter() instanceof ListShowParameter) {
            billFormId = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
        }
        if (billFormId == null) {
            // the list's bill form as the form metadata names it: <formId>.control.<key>.billformid=<entity>
            billFormId = standin.Registry.control(view.getFormShowParameter().getFormId(), key + ".billformid");
        }
        if (billFormId == null) {
            billFormId = view.getBillFormId() != null ? view.getBillFormId() : view.getEntityId();
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        columns = null;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entity());
    }

    /** The entity whose rows the list shows: its bill form's layout entity (the list form's own when it is its bill form). */
    private String entity() {
        return standin.Layouts.entity(getBillFormId());
    }

    public ListContext getContext() {
        return context;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** A filter the list always applies. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Whether the next refresh clears the selection. */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    /** The columns: one per field of the entity, as plug-ins changed them. */
    private List<IListColumn> columns() {
        if (columns == null) {
            columns = new ArrayList<>();
            MainEntityType type = getEntityType();
            // the columns of the list's layout (<formId>.columns), else one per field of the entity
            List<String> declared = standin.Layouts.columns(view.getFormShowParameter().getFormId());
            declared = declared != null ? declared : standin.Layouts.columns(getBillFormId());
            if (declared != null) {
                for (String k : declared) {
                    ListColumn c = new ListColumn();
                    c.setKey(k);
                    c.setCaption(new kd.bos.dataentity.entity.LocaleString(k));
                    columns.add(c);
                }
            } else if (type != null) {
                for (IDataEntityProperty p : type.getProperties()) {
                    ListColumn c = new ListColumn();
                    c.setKey(p.getName());
                    c.setCaption(p.getDisplayName());
                    columns.add(c);
                }
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            for (IListPlugin p : plugins()) {
                p.beforeCreateListColumns(args);
            }
            for (CreateListColumnsListener l : new ArrayList<>(createColumnsListeners)) {
                l.createListColumns(args);
            }
        }
        return columns;
    }

    /** Reads the rows of the current page again. */
    public void refresh() {
        if (rows == null) {
            // a plug-in selecting rows while the list filters (setFilter) sees no rows yet, not a new refresh
            rows = new DynamicObjectCollection();
        }
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        for (FilterParameter fp : new FilterParameter[] {filterParameter, queryFilterParameter}) {
            if (fp != null) {
                filters.addAll(fp.getQFilters());
            }
        }
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters);
        filterEvent.setOrderBy(orderBy);
        for (IListPlugin p : plugins()) {
            p.setFilter(filterEvent);
        }
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(filterEvent);
        }
        filters.addAll(filterEvent.getCustomQFilters());
        List<IListColumn> cols = columns();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (IListPlugin p : plugins()) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        for (Consumer<BeforeCreateListDataProviderArgs> l : new ArrayList<>(dataProviderListeners)) {
            l.accept(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        // the list reads one field per column, and with an entry's field ("detail.d_x") the entry's id ("detail.id")
        java.util.Map<String, kd.bos.entity.datamodel.ListField> listFields = new java.util.LinkedHashMap<>();
        for (IListColumn c : cols) {
            String key = c.getListFieldKey();
            if (key != null && key.indexOf('.') > 0) {
                String idKey = key.substring(0, key.indexOf('.')) + ".id";
                listFields.putIfAbsent(idKey, new kd.bos.entity.datamodel.ListField(idKey,
                        new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(idKey, Long.class)));
            }
            if (key != null) {
                listFields.putIfAbsent(key, new kd.bos.entity.datamodel.ListField(key,
                        new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(key, Object.class)));
            }
        }
        provider.setListFields(new ArrayList<>(listFields.values()));
        provider.setEntityId(entity());
        provider.setQFilters(filters);
        provider.setOrderByExpr(filterEvent.getOrderBy());
        int size = entryState.getPageRows();
        rows = provider.getData((entryState.getCurrentPageIndex() - 1) * size, size);
        realCount = provider.getRealCount();
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        for (IListPlugin p : plugins()) {
            p.beforePackageData(before);
        }
        for (Consumer<BeforePackageDataEvent> l : new ArrayList<>(beforePackageDataListeners)) {
            l.accept(before);
        }
        List<List<Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<Object> cells = new ArrayList<>();
            for (IListColumn c : cols) {
                // a column shows its cells as its field's type does: a combo field's column is a combo column
                AbstractColumnDesc desc = c instanceof DynamicTextListColumn ? new DynamicTextColumnDesc(c.getKey(), c.getListFieldKey())
                        : getEntityType().getProperty(c.getListFieldKey()) instanceof kd.bos.entity.property.ComboProp
                        ? new ComboColumnDesc(c.getKey(), c.getListFieldKey()) : new TextColumnDesc(c.getKey(), c.getListFieldKey());
                Object value = row.getDataEntityType().getProperties().containsKey(c.getListFieldKey())
                        || c.getListFieldKey() != null && c.getListFieldKey().indexOf('.') > 0 ? row.get(c.getListFieldKey()) : null;
                PackageDataEvent e = new PackageDataEvent(desc, row, value);
                for (IListPlugin p : plugins()) {
                    p.packageData(e);
                }
                for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
                    l.accept(e);
                }
                cells.add(standin.Trace.show(e.getFormatValue()));
            }
            shown.add(cells);
        }
        if (clearSelection) {
            clearSelection();
        }
        shownRows = shown;
        record("rows", shown);
    }

    public void refreshData() {
        refresh();
    }

    /** Drops the rows read (the next refresh reads them again). */
    public void clearData() {
        rows = null;
        client("clearData");
    }

    private DynamicObjectCollection rows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    /** The shown cell values of the current page's rows from start: "rows" (a list per row, in column order)
     * and "dataindex" (column key to position). */
    public java.util.Map<String, Object> getQingData(int start, int length) {
        rows();
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        int from = Math.min(Math.max(start, 0), shownRows.size());
        data.put("rows", new ArrayList<>(shownRows.subList(from, Math.min(from + Math.max(length, 0), shownRows.size()))));
        java.util.Map<String, Integer> index = new java.util.LinkedHashMap<>();
        for (IListColumn c : columns()) {
            index.put(c.getKey(), index.size());
        }
        data.put("dataindex", index);
        return data;
    }

    public int getRealCount() {
        rows();
        return realCount;
    }

    // selection

    private ListSelectedRow selectedRow(DynamicObject row, int index) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue(), true);
        r.setRowKey(index);
        if (row.getDataEntityType().getProperties().containsKey("number")) {
            r.setNumber(row.getString("number"));
        }
        if (row.getDataEntityType().getProperties().containsKey("name")) {
            r.setName(String.valueOf(row.get("name")));
        }
        return r;
    }

    /** All rows of the current page, as selectable rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        DynamicObjectCollection rs = rows();
        for (int i = 0; i < rs.size(); i++) {
            all.add(selectedRow(rs.get(i), i));
        }
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public Object getFocusRowPkId() {
        return currentSelectedRow == null ? null : currentSelectedRow.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentSelectedRow = null;
        client("clearSelection");
    }

    /** Selects the row of the index on the current page. */
    public void selectRows(int row) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        selectedRows = new ListSelectedRowCollection();
        if (row >= 0 && row < all.size()) {
            selectedRows.add(all.get(row));
            currentSelectedRow = all.get(row);
        }
        client("selectRows", row);
    }

    /** A person selects the rows with these pks (the last one focused). */
    public void fireSelect(Object[] pks) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow r = null;
            for (ListSelectedRow a : all) {
                if (String.valueOf(a.getPrimaryKeyValue()).equals(String.valueOf(pk))) {
                    r = a;
                }
            }
            selectedRows.add(r != null ? r : new ListSelectedRow(pk, true));
        }
        currentSelectedRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
        record("selected", selectedRows.getPrimaryKeyValues());
    }

    private ListSelectedRow focusRow(int row) {
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        if (row < 0 || row >= all.size()) {
            throw new IndexOutOfBoundsException("list " + key + " has no row " + row);
        }
        currentSelectedRow = all.get(row);
        selectedRows = new ListSelectedRowCollection();
        selectedRows.add(currentSelectedRow);
        return currentSelectedRow;
    }

    /** A person clicks the row (index on the current page). */
    public void fireRowClick(int row) {
        ListRowClickEvent evt = new ListRowClickEvent(this, row, focusRow(row));
        for (ListRowClickListener l : receivers(rowClickListeners)) {
            l.listRowClick(evt);
        }
    }

    /** A person double-clicks the row: unless cancelled, the row opens in its bill form. */
    public void fireRowDoubleClick(int row) {
        ListRowClickEvent evt = new ListRowClickEvent(this, row, focusRow(row));
        for (ListRowClickListener l : receivers(rowDoubleClickListeners)) {
            l.listRowDoubleClick(evt);
        }
        if (!evt.isCancel()) {
            showBill(currentSelectedRow.getPrimaryKeyValue());
        }
    }

    /** Opens the row in the bill form, after beforeShowBill (which may change the parameter or cancel). */
    private void showBill(Object pk) {
        showBill(pk, OperationStatus.EDIT);
    }

    /** Opens the bill form (the list's new and modify operations): a new bill (pk null) or the row, after beforeShowBill. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, p);
        for (IListPlugin pl : plugins()) {
            pl.beforeShowBill(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(p);
            billPages.add(p.getPageId());
        }
    }

    /** A page of the list's view closes: a bill the list opened that was saved makes the list read its rows again. */
    public void billClosed(String pageId, boolean saved) {
        if (billPages.remove(pageId) && saved) {
            refresh();
        }
    }

    /** A person clicks the hyperlink of the field in the row (index on the current page): the row is focused; the rows
     *  ticked stay selected when it is one of them, else it alone is selected. Unless a plug-in cancels or a
     *  hyperlink listener takes the click, the row opens in its bill form. */
    public void fireHyperLinkClick(String fieldName, int row) {
        ListSelectedRowCollection ticked = selectedRows;
        ListSelectedRow current = focusRow(row);
        if (ticked.stream().anyMatch(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(current.getPrimaryKeyValue())))) {
            selectedRows = ticked;
        }
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, row, current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        for (IListPlugin p : plugins()) {
            p.billListHyperLinkClick(args);
        }
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
        if (!args.isCancel() && hyperClickListeners.isEmpty()) {
            showBill(current.getPrimaryKeyValue());
        }
    }

    /** A person clicks one of the links a cell of the column shows (each link with its key) in the row: the row is
     *  focused and the list hyperlink listeners get the link's key and the column. */
    public void fireListHyperLinkClick(String colId, String linkKey, int row) {
        focusRow(row);
        ListHyperLinkClickEvent listEvt = new ListHyperLinkClickEvent(this, linkKey, colId, row);
        for (ListHyperLinkClickListener l : new ArrayList<>(listHyperLinkClickListeners)) {
            l.listHyperLinkClick(listEvt);
        }
    }
}
