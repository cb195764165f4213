// Stand-in for the host platform (kd.bos): analysis meta.
package kd.bos.entity.qing;

public class QingMeta {
}
