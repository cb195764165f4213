// Stand-in for the host platform (kd.bos): report list control.
package kd.bos.report;

import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
}
