/*
 * Serializable table payload holding a title, a row count, a column count and the cell texts as
 * nested lists of Strings.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.util.List;

/** Table payload of a node: its size and cell texts. */
public class TableDomain implements IDataDomain<List<List<String>>> {
    private static final long serialVersionUID = 1L;
    private String title;
    /**
     * rows and columns are set apart from data, and nothing here keeps them in step with its size.
     */
    private Integer rows;
    private Integer columns;
    private List<List<String>> data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public Integer getColumns() {
        return columns;
    }

    public void setColumns(Integer columns) {
        this.columns = columns;
    }

    public List<List<String>> getData() {
        return data;
    }

    public void setData(List<List<String>> data) {
        this.data = data;
    }
}
