// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): what a tree-list F7 shows (entity, fields, filters, selection).
package kd.epm.epbs.formplugin.treelist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeListF7Context implements Serializable {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String selectFields = "id,number,name";
    private boolean multiSelect;
    private final List<Object> selectRecords = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public List<Object> getSelectRecords() { return selectRecords; }

    public void setSelectRecords(Collection<?> records) {
        selectRecords.clear();
        if (records != null) {
            selectRecords.addAll(records);
        }
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public void setqFilters(QFilter[] filters) {
        qFilters.clear();
        qFilters.addAll(java.util.Arrays.asList(filters));
    }

    public void addFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
