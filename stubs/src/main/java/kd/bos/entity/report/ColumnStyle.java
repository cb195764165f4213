// Stand-in for the host platform (kd.bos): report column style.
package kd.bos.entity.report;

public class ColumnStyle {
}
