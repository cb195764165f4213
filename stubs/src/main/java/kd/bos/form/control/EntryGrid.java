// Stand-in for the host platform (kd.bos): entry grid control of the in-memory form runtime: shows the model's entry rows, keeps the selected rows
// and fires row, cell and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The entry (of the model) the grid shows: its key. */
    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    /** Selects the rows and focuses one (also the model's current row). */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0 && focusRow < getModel().getEntryRowCount(getEntryKey())) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
        client("selectRows", Arrays.toString(selectRows), focusRow);
    }

    public void clearEntryState() {
        selectRows = new int[0];
        entryState.setCurrentPageIndex(1);
        client("clearEntryState");
    }

    public void setPageIndex(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
        client("setPageIndex", pageIndex);
    }

    /** The rows of the current page. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        int size = entryState.getPageRows();
        int start = Math.min((entryState.getCurrentPageIndex() - 1) * size, rows.size());
        int end = Math.min(start + size, rows.size());
        return new EntryData(rows.subList(start, end).toArray(new DynamicObject[0]), start, end);
    }

    /** An editor for each field of the entry's rows. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = getModel().getEntryEntity(getEntryKey()).getDynamicObjectType();
        if (type == null) {
            return edits;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            FieldEdit edit = new FieldEdit();
            edit.setKey(p.getName());
            edit.setView(view);
            edits.add(edit);
        }
        return edits;
    }

    /** Changes a column's property (header, ...) on the client. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        client("setColumnProperty", fieldKey, property, String.valueOf(value));
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int r : rows) {
            view.setEnable(!lock, r, key);
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        client("setRowBackcolor", color, Arrays.toString(rows));
    }

    /** Selects the rows (by index) as a person would tick them. */
    public void fireSelect(Object[] rows) {
        int[] r = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            r[i] = Integer.parseInt(String.valueOf(rows[i]));
        }
        selectRows(r, r.length == 0 ? -1 : r[0]);
    }

    /** A person clicks the row: it becomes the selected row, then entryRowClick fires. */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    public void fireRowDoubleClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(evt);
        }
    }

    public void fireCellClick(String fieldKey, int row) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(evt);
        }
    }

    public void fireCellDoubleClick(String fieldKey, int row) {
        selectRows(row);
        CellClickEvent evt = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(evt);
        }
    }

    /** A person clicks the hyperlink of the field in the row. */
    public void fireHyperLinkClick(String fieldKey, int row) {
        selectRows(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldKey, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** The grid binds its rows (the view is shown or updated). */
    public void fireBindData() {
        EntryData data = getEntryData();
        List<RowDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < data.getDataEntitys().length; i++) {
            rows.add(new RowDataEntity(data.getStartIndex() + i, data.getDataEntitys()[i]));
        }
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, rows);
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(evt);
        }
    }
}
