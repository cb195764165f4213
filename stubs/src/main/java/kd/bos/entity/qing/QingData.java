// Stand-in for the host platform (kd.bos): analysis data.
package kd.bos.entity.qing;

public class QingData {
}
