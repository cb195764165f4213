// Stand-in for the host platform (kd.bos): basedata (F7) field editor of the in-memory form runtime: opening the F7 fires beforeF7Select
// (listeners set filters, the entity listed, or cancel) and shows the list of the referenced entity; a pick sets the value and
// fires afterF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<Object> fuzzySearchListeners = new ArrayList<>();
    private QFilter qFilter;
    /** The F7 list this field opened last (its page id) and the row it was opened for. */
    private String f7PageId;
    private int f7Row = -1;
    /** The entity that F7 listed when a listener set another than the field's own, else null. */
    private String f7Entity;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Adds what answers the text a person types into the field. */
    public void addBasedataFuzzySearchListener(Object listener) {
        fuzzySearchListeners.add(listener);
    }

    /** A filter the F7 list always applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    protected boolean isMultiSelect() {
        return false;
    }

    /** The F7 button is clicked from code. */
    public void click() {
        fireBeforeF7Select();
    }

    /** A person clicks the F7 button of the head field. */
    public void fireBeforeF7Select() {
        fireBeforeF7Select(-1);
    }

    /** A person clicks the F7 button of the field in the row (-1: the head field). */
    public void fireBeforeF7Select(int row) {
        IDataEntityProperty property = getProperty();
        if (property == null) {
            // a field the entity's metadata lacks: a basedata property of the field's own name stands in
            property = new BasedataProp(key, key);
        }
        ListShowParameter p = new ListShowParameter();
        // the field's F7 list form as the form metadata names it (<formId>.control.<key>.f7listformid=<form id>), else
        // a tree basedata (its parent is a row of itself) is picked in the host's tree list
        String listForm = standin.Registry.control(view.getFormShowParameter().getFormId(), key + ".f7listformid");
        p.setFormId(listForm != null ? listForm : isTree(baseEntityOf(property)) ? "bos_templatetreelistf7" : "bos_listf7");
        p.setBillFormId(baseEntityOf(property));
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect());
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (qFilter != null) {
            p.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row, p, "click");
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            record("f7Cancelled", true);
            return;
        }
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        }
        view.showForm(evt.getFormShowParameter());
        f7PageId = evt.getFormShowParameter().getPageId();
        String listed = evt.getFormShowParameter() instanceof ListShowParameter ? ((ListShowParameter) evt.getFormShowParameter()).getBillFormId() : null;
        f7Entity = listed != null && !listed.equals(baseEntityOf(property)) ? listed : null;
        f7Row = row;
    }

    /** The entity the F7 lists: the basedata field's base entity (a multi-basedata field's: its rows' basedata), else the key. */
    private String baseEntityOf(IDataEntityProperty property) {
        if (property instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) property).getBaseEntityId();
        }
        if (property instanceof EntryProp && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid") instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid")).getBaseEntityId();
        }
        return key;
    }

    /** Whether the entity's rows form a tree: its parent field holds a row of the entity itself. */
    private static boolean isTree(String entity) {
        kd.bos.entity.MainEntityType type = entity == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty parent = type == null ? null : type.getProperty("parent");
        return parent instanceof DynamicComplexProperty && entity.equals(((DynamicComplexProperty) parent).getBaseEntityId());
    }

    /** This field opened the F7 page of the page id. */
    public boolean isF7Of(String pageId) {
        return pageId != null && pageId.equals(f7PageId);
    }

    /** The row the field's F7 was opened for (-1: the head field). */
    public int getF7Row() {
        return f7Row;
    }

    /** A person picks rows in the F7 and confirms: the field takes their pks and afterF7Select fires. */
    public void fireAfterF7Select(ListSelectedRowCollection rows, int row) {
        Object[] pks = rows.getPrimaryKeyValues();
        Object value = isMultiSelect() ? pks : (pks.length == 0 ? null : pks[0]);
        if (f7Entity != null && value != null && !isMultiSelect()) {
            // the field takes the picked row of the entity its F7 listed
            value = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(value, f7Entity);
        }
        if (row >= 0) {
            getModel().setValue(key, value, row);
        } else {
            getModel().setValue(key, value);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }
}
