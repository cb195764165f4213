// Stand-in for the host platform (kd.bos): the columns of an analysis data set.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta implements java.io.Serializable {
    private List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
