package kd.epm.emr.common.spread.command.style;

import java.util.LinkedHashMap;
import java.util.Map;

/** What other spreads follow of this one: vertical/horizontal scrolling, row heights, column widths, selection. */
public class SyncSpreadOption {
    private final Map<String, Boolean> options = new LinkedHashMap<>();

    public static SyncSpreadOption getOptions(boolean vScroll, boolean hScroll, boolean rowHeight, boolean colWidth,
            boolean selection) {
        SyncSpreadOption o = new SyncSpreadOption();
        o.options.put("vScroll", vScroll);
        o.options.put("hScroll", hScroll);
        o.options.put("rowHeight", rowHeight);
        o.options.put("colWidth", colWidth);
        o.options.put("selection", selection);
        return o;
    }

    public Map<String, Boolean> toMap() {
        return options;
    }
}
