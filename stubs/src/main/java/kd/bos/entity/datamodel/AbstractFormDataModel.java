// Stand-in for the host platform (kd.bos): the data model of a form view, one DynamicObject in memory.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Trace;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private MainEntityType entityType;
    private int initLevel;
    private boolean creating;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public void addDataModelChangeListener(IDataModelChangeListener l) {
        listeners.add(l);
    }

    /** Hooks the view's plug-ins get for entry changes; the view overrides what it passes on. */
    protected void afterAddRow(AfterAddRowEventArgs e) {
    }

    protected void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    protected void afterMoveEntry(AfterMoveEntryEventArgs e, boolean up) {
    }

    /** The entity type of the data (the host's, or the one a plug-in gave in getEntityType). */
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public void createNewData() {
        dataEntity = entityType != null ? new DynamicObject(entityType) : BusinessDataServiceHelper.newDynamicObject(entityId);
        // default values of the form metadata: <formId>.control.<field>.default=<value>, <formId>.field.<key>=<type> <default>
        standin.Registry.defaults(entityId).forEach(dataEntity::set);
        standin.Layouts.defaults(entityId).forEach(dataEntity::set);
        dataChanged = false;
    }

    /** The host creates new data (createNewData and the afterCreateNewData event) in the model's init state: values set
     * then are the new data, shown when the page binds, and fire no propertyChanged. */
    public void setCreatingNewData(boolean creating) {
        this.creating = creating;
    }

    /** Loads the stored row of that pk; a missing row leaves new data and says so. */
    @Override
    public void load(Object pk) {
        DynamicObject row = entityType != null ? BusinessDataServiceHelper.loadSingle(pk, entityType)
                : BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (row == null) {
            Trace.add("message", "form", entityId, "kind", "error", "text", "no " + entityId + " row with id " + pk);
            createNewData();
            return;
        }
        dataEntity = row;
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType t = dataEntity.getDynamicObjectType();
        return t instanceof MainEntityType ? (MainEntityType) t : standin.Store.get().type(t.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        if (entry != null) {
            // a field of an entry, as the form's metadata knows it
            return getEntryEntity(entry).getDynamicObjectType().getProperty(name);
        }
        return dataEntity.getDynamicObjectType().getProperty(name);
    }

    /** The entry key holding a field, or null for a head field. */
    private String entryOf(String name) {
        if (dataEntity.getDynamicObjectType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            Object v = dataEntity.get(p.getName());
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject row(String name, int row) {
        String entry = entryOf(name);
        if (entry == null && row >= 0) {
            // an entry field keyed as a header field (as "id"), set or read on a row: the entry that declares it
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                Object v = dataEntity.get(p.getName());
                if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(name) != null) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    return row < rows.size() ? rows.get(row) : null;
                }
            }
        }
        if (entry == null || row < 0) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        Object v = entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
        // as on the platform, the id of an empty basedata field ("<field>_id") is 0, not null
        return v == null && entry == null && name.endsWith("_id") && dataEntity.getDynamicObjectType().getProperty(name) == null ? (Object) 0L : v;
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject r = row(name, row);
        return r == null ? null : r.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a value and, outside beginInit/endInit and the creation of new data, tells the listeners (propertyChanged). */
    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject r = row(name, row);
        if (r == null) {
            throw new IndexOutOfBoundsException(name + " has no row " + row);
        }
        Object old = r.get(name);
        if (old instanceof DynamicObjectCollection && (value instanceof Object[] || value instanceof java.util.Collection)
                && !(value instanceof DynamicObjectCollection)
                && ((DynamicObjectCollection) old).getDynamicObjectType().getProperty("fbasedataid") != null) {
            // a multi-select basedata field set with primary keys holds one row per key, referencing that record
            DynamicObjectType itemType = ((DynamicObjectCollection) old).getDynamicObjectType();
            IDataEntityProperty ref = itemType.getProperty("fbasedataid");
            String baseEntity = ref instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) ref).getBaseEntityId() : null;
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, r);
            for (Object pk : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                Object id = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
                DynamicObject target = baseEntity == null ? null : BusinessDataServiceHelper.loadSingle(id, baseEntity);
                rows.addNew().set("fbasedataid", target != null ? target : id);
            }
            value = rows;
        }
        IDataEntityProperty declared = r.getDynamicObjectType().getProperty(name);
        if (declared instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)
                && ((DynamicComplexProperty) declared).getBaseEntityId() != null) {
            // as on the platform, a basedata field set with a pk holds that row; a pk that names no row leaves it empty
            value = BusinessDataServiceHelper.loadSingle(value, ((DynamicComplexProperty) declared).getBaseEntityId());
        }
        if (declared instanceof kd.bos.entity.property.TextProp && value != null && !(value instanceof String)
                && !(value instanceof kd.bos.dataentity.entity.ILocaleString)) {
            // a text field keeps the text of what is put in it (an id set from code becomes its digits)
            value = String.valueOf(value);
        }
        if (declared != null && declared.getPropertyType() == Boolean.class && value instanceof Number) {
            // a check box keeps a truth value: a number is ticked when not 0
            value = ((Number) value).intValue() != 0;
        }
        r.set(name, value);
        Object now = r.get(name);
        if (initLevel > 0) {
            return;
        }
        // as on the platform, setting the value a field already holds (the same row for a basedata field) changes nothing
        if (old == null && now == null) {
            return;
        }
        if (old != null && now != null && !(now instanceof DynamicObjectCollection) && String.valueOf(
                old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old).equals(String.valueOf(
                now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : now))) {
            return;
        }
        Trace.add("value", "form", entityId, "field", name, "row", r == dataEntity ? null : row, "value", Trace.show(now));
        if (creating) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty p = r.getDynamicObjectType().getProperty(name);
        PropertyChangedArgs e = new PropertyChangedArgs(p,
                new ChangeData[] {new ChangeData(r == dataEntity ? 0 : row, r, old, now)});
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforePropertyChanged(e);
        }
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(e);
        }
    }

    private EntryProp entryProp(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryKey, rows.getDynamicObjectType());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return batchCreateNewEntryRow(entryKey, row, 1)[0];
    }

    /** Puts a given row object into an entry at an index. */
    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowObj) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, rowObj);
        currentRows.put(entryKey, at);
        dataChanged = true;
        afterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), new RowDataEntity[] {new RowDataEntity(at, rowObj)}));
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return batchCreateNewEntryRow(entryKey, null, count);
    }

    /** Adds rows at the end of an entry (copies of a given row's values if one is given); outside beginInit/endInit tells the
     * plug-ins (afterAddRow). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, DynamicObject template, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject r = rows.addNew();
            if (template != null) {
                for (IDataEntityProperty p : template.getDynamicObjectType().getProperties()) {
                    r.set(p.getName(), template.get(p.getName()));
                }
            }
            idx[i] = rows.size() - 1;
            if (r.getDynamicObjectType().getProperty("seq") != null) {
                r.set("seq", idx[i] + 1); // an entry declaring seq numbers its rows from 1, as on the platform
            }
            added[i] = new RowDataEntity(idx[i], r);
        }
        if (count > 0) {
            currentRows.put(entryKey, idx[count - 1]);
        }
        if (count > 0 && initLevel == 0) {
            // as on the platform, rows added between beginInit and endInit fire no row events and change nothing
            dataChanged = true;
            afterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), added));
        }
        return idx;
    }

    /** Fills new entry rows from a TableValueSetter, one row per value row. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                DynamicObject r = getEntryRowEntity(entryKey, rows[i]);
                values.getRow(i).forEach(r::set);
            }
        } finally {
            endInit();
        }
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = rows.addNew();
        int at = Math.max(0, Math.min(row, rows.size() - 1));
        rows.remove(rows.size() - 1);
        rows.add(at, r);
        currentRows.put(entryKey, at);
        dataChanged = true;
        afterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), new RowDataEntity[] {new RowDataEntity(at, r)}));
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(this, entryProp(entryKey), rows);
        beforeDeleteRow(e);
        if (e.isCancel()) {
            return;
        }
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, all.isEmpty() ? -1 : 0);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private void move(String entryKey, int[] rows, boolean up) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        int n = sorted.length;
        for (int k = 0; k < n; k++) {
            int i = up ? sorted[k] : sorted[n - 1 - k];
            int j = up ? i - 1 : i + 1;
            if (i >= 0 && i < all.size() && j >= 0 && j < all.size()) {
                DynamicObject a = all.get(i);
                all.set(i, all.get(j));
                all.set(j, a);
            }
        }
        afterMoveEntry(new AfterMoveEntryEventArgs(this, entryKey, rows), up);
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, true);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, false);
    }

    /** Keeps the given rows as the entry's rows (the collection's own entry). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entry = rows.getDynamicObjectType().getName();
        DynamicObjectCollection own = getEntryEntity(entry);
        if (own != rows) {
            own.clear();
            own.addAll(new ArrayList<>(rows));
        }
    }

    /** The stored rows of those pks, by pk. */
    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
