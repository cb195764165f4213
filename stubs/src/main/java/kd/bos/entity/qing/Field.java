// Stand-in for the host platform (kd.bos): analysis field.
package kd.bos.entity.qing;

public class Field {
}
