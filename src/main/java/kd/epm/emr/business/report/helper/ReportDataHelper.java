/*
 * Builds the default layout style for report panels.
 */
package kd.epm.emr.business.report.helper;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

/** Layout defaults of report pages. */
public class ReportDataHelper {
    /** The style of the report's dynamic panels: no outer margin. */
    public static Style getDefaultStyle() {
        // Each call makes a new Style, so one panel's changes do not reach another. Only the top
        // and left margins are set.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("0px");
        margin.setLeft("0px");
        style.setMargin(margin);
        return style;
    }
}
