// Stand-in for the host platform (kd.bos): report cell style.
package kd.bos.entity.report;

public class CellStyle {
}
