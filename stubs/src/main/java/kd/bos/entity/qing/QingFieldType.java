// Stand-in for the host platform (kd.bos): analysis field type.
package kd.bos.entity.qing;

public enum QingFieldType {
}
