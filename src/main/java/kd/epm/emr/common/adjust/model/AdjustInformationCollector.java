/*
 * Holds messages in two sets that keep insertion order, then sends them to the form view as a
 * single notification. Callers collect messages while a request runs and call showInformationTips
 * once at the end.
 */
package kd.epm.emr.common.adjust.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * Gathers the messages of one request on the adjustment sheet (by sheet row, -1 for none) and
 * shows them together once the request is done: errors as an error, the rest as a tip.
 */
public class AdjustInformationCollector {
    /**
     * Marked transient, so the view is not serialized with the collector.
     */
    private final transient IFormView view;
    /**
     * A LinkedHashSet keeps first-seen order and drops an identical message for the same row, so a
     * check that fails twice is shown once.
     */
    private final Set<String> errors = new LinkedHashSet<>();
    private final Set<String> tips = new LinkedHashSet<>();

    public AdjustInformationCollector(IFormView view) {
        this.view = view;
    }

    public void collectMsg(int row, String msg) {
        tips.add(text(row, msg));
    }

    public void collectErrorMsg(int row, String msg) {
        errors.add(text(row, msg));
    }

    private static String text(int row, String msg) {
        // Rows are 0-based in code and shown 1-based: row 4 with "bad" gives "5: bad", while -1 or
        // any other negative row gives the message alone.
        return row < 0 ? msg : String.format("%d: %s", row + 1, msg);
    }

    public void showInformationTips() {
        // Errors take precedence: when any exist, the tips are dropped without being shown.
        if (!errors.isEmpty()) {
            view.showErrorNotification(String.join("\n", errors));
        } else if (!tips.isEmpty()) {
            view.showTipNotification(String.join("\n", tips));
        }
        // Both sets are cleared whatever was shown, so the collector starts empty for the next
        // request.
        errors.clear();
        tips.clear();
    }
}
