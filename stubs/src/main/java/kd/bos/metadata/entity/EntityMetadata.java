// Stand-in for the host platform (kd.bos): entity metadata: the fields of an entity.
package kd.bos.metadata.entity;

public class EntityMetadata implements java.io.Serializable {
    private java.util.List<Object> items = new java.util.ArrayList<>();

    public java.util.List<Object> getItems() {
        return items;
    }
}
