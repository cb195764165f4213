// Stand-in for the host platform (kd.bos): how a list column shows its cells; the source of packageData events.
package kd.bos.entity.list.column;

public class AbstractColumnDesc implements java.io.Serializable {
    private final String key;
    private final String fieldKey;

    public AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
