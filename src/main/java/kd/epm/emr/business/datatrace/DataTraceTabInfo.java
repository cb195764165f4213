/*
 * Serializable state of one trace tab. It holds the link parameters the tab was opened with and
 * the saved sheet json. It also holds whether the tab has been initialised and the numbers kept
 * out of filtering. DataTraceTabManager keeps these objects and finds them by tabKey.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.Set;

import kd.epm.emr.business.template.ISheetManager;

/** One tab of the data-trace page: its link parameters and, once shown, its sheet. */
public class DataTraceTabInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The key DataTraceTabManager matches on. A tab with a null key is never found by key and
     * never released by key.
     */
    private String tabKey;
    private String tabName;
    private DataTraceLinkParams dataTraceLinkParams;
    private String spreadJson;
    /**
     * This is held alongside spreadJson, so the same sheet can be kept both as a manager and as
     * json.
     */
    private ISheetManager sm;
    private String showType;
    /**
     * False until the tab has been set up, which tells a first showing apart from a return to the
     * tab.
     */
    private boolean init;
    /**
     * The field numbers this tab keeps out of filtering. These sets match DatatraceFormContext's
     * notFilterNumbers.
     */
    private Set<String> notFilterNumbers;
    private String processNumber;
    private String fromEntityNumber;

    public String getTabKey() { return tabKey; }
    public void setTabKey(String tabKey) { this.tabKey = tabKey; }
    public String getTabName() { return tabName; }
    public void setTabName(String tabName) { this.tabName = tabName; }
    public DataTraceLinkParams getDataTraceLinkParams() { return dataTraceLinkParams; }
    public void setDataTraceLinkParams(DataTraceLinkParams p) { this.dataTraceLinkParams = p; }
    public String getSpreadJson() { return spreadJson; }
    /** The saved sheet json; the row and column counts it was saved with are the sheet's own. */
    public String getSpreadJson(int rowCount, int colCount) { return spreadJson; }
    public void setSpreadJson(String spreadJson) { this.spreadJson = spreadJson; }
    public ISheetManager getSm() { return sm; }
    public void setSm(ISheetManager sm) { this.sm = sm; }
    public String getShowType() { return showType; }
    public void setShowType(String showType) { this.showType = showType; }
    public boolean isInit() { return init; }
    public void setInit(boolean init) { this.init = init; }
    public Set<String> getNotFilterNumbers() { return notFilterNumbers; }
    public void setNotFilterNumbers(Set<String> notFilterNumbers) { this.notFilterNumbers = notFilterNumbers; }
    public String getProcessNumber() { return processNumber; }
    public void setProcessNumber(String processNumber) { this.processNumber = processNumber; }
    public String getFromEntityNumber() { return fromEntityNumber; }
    public void setFromEntityNumber(String fromEntityNumber) { this.fromEntityNumber = fromEntityNumber; }
}
