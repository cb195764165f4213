// Stand-in for the host platform (kd.bos): the rows of an analysis data set.
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

public class QingData implements java.io.Serializable {
    private Map<String, Integer> dataindex;
    private List<Object[]> rows;

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
