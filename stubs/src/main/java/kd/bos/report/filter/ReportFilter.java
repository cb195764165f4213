// Stand-in for the host platform (kd.bos): report filter panel.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
}
