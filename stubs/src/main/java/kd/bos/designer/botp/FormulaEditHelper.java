// Stand-in for the host platform (kd.bos): formula editor helper.
package kd.bos.designer.botp;

public class FormulaEditHelper {
}
