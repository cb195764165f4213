// Stand-in for the maker's base-service module (kd.epm.epbs.common): the fields and filters of a table node.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.List;

public class TableNodeConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<TableField> tableFields;
    private List<SolutionFilterProps> filters;

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields;
    }

    public List<SolutionFilterProps> getFilters() {
        return filters;
    }

    public void setFilters(List<SolutionFilterProps> filters) {
        this.filters = filters;
    }
}
