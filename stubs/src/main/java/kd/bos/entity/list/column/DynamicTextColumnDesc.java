// Stand-in for the host platform (kd.bos): how a list column filled in by plug-ins shows its cells.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
