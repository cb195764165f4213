/*
 * Holds, without changing them, the report tab, the page plug-in and the page cache that the float
 * report service works from.
 */
package kd.epm.emr.business.report.service.floatreport;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;

/** What the float service works for: the report tab, the page plug-in and its page cache. */
public class AutoFloatInput {
    private final ReportTabInfo tabInfo;
    /**
     * Kept as Object, so callers must cast it to the plug-in type they expect.
     */
    private final Object plugin;
    private final IPageCache pageCache;

    public AutoFloatInput(ReportTabInfo tabInfo, Object plugin, IPageCache pageCache) {
        this.tabInfo = tabInfo;
        this.plugin = plugin;
        this.pageCache = pageCache;
    }

    public ReportTabInfo getTabInfo() { return tabInfo; }
    public Object getPlugin() { return plugin; }
    public IPageCache getPageCache() { return pageCache; }
}
