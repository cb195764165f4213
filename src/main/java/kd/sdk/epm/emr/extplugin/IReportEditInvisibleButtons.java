/*
 * A single method that gives the keys of the buttons to hide, as Strings.
 */
package kd.sdk.epm.emr.extplugin;

import java.util.List;

/** Extension point: the toolbar buttons of the report editing page to hide. */
public interface IReportEditInvisibleButtons {
    List<String> getInvisibleButtons();
}
