// Stand-in for the host platform (kd.bos): how a text list column shows its cells.
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
