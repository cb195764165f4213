// Stand-in for the host platform (kd.bos): how a combo list column shows its cells.
package kd.bos.entity.list.column;

public class ComboColumnDesc extends ColumnDesc {
    public ComboColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
