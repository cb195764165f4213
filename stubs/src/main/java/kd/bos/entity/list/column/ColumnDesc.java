// Stand-in for the host platform (kd.bos): how a list column shows its cells.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
