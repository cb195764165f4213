/*
 * Bundle of what a table operation needs: the spread invoker, the sheet, the running parameter,
 * the form plug-in and the spread control key. The client view proxy comes from the plug-in rather
 * than being stored.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** What a table operation needs: the sheet, the running parameter, the plug-in and the spread control. */
public class TableInput {
    private SpreadEasyInvoker invoker;
    private AnalysisSheet sheet;
    private TableRunningParam runningParam;
    private AbstractBaseFormPlugin plugin;
    /**
     * The key of the spread control on the form, kept next to the plug-in so operations can
     * address that control.
     */
    private String spreadKey;

    public SpreadEasyInvoker getInvoker() { return invoker; }
    public void setInvoker(SpreadEasyInvoker invoker) { this.invoker = invoker; }
    public AnalysisSheet getSheet() { return sheet; }
    public void setSheet(AnalysisSheet sheet) { this.sheet = sheet; }
    public TableRunningParam getRunningParam() { return runningParam; }
    public void setRunningParam(TableRunningParam runningParam) { this.runningParam = runningParam; }
    public AbstractBaseFormPlugin getPlugin() { return plugin; }
    public void setPlugin(AbstractBaseFormPlugin plugin) { this.plugin = plugin; }
    public String getSpreadKey() { return spreadKey; }
    public void setSpreadKey(String spreadKey) { this.spreadKey = spreadKey; }
    /**
     * Reads the proxy from the plug-in on each call, so setPlugin must come first; with no plug-in
     * set, this throws a NullPointerException.
     */
    public IClientViewProxy getClientViewProxy() { return plugin.getClientViewProxy(); }
}
