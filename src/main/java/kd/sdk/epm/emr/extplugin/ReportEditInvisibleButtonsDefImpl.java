/*
 * Default IReportEditInvisibleButtons: it returns a new empty ArrayList on every call, so nothing
 * is hidden and callers may change the list.
 */
package kd.sdk.epm.emr.extplugin;

import java.util.ArrayList;
import java.util.List;

/** What happens when no extension is installed at this point: every button of the page stays visible. */
public class ReportEditInvisibleButtonsDefImpl implements IReportEditInvisibleButtons {
    @Override
    public List<String> getInvisibleButtons() {
        return new ArrayList<>();
    }
}
