/*
 * Serializable grouping and naming settings that ExportTaskHelper reads when it splits
 * combinations into files and sheets. The group lists hold dimension numbers, and the name rules
 * are ordered property entries whose parts are joined by the connectors. The lists start empty and
 * the connectors start as UNDERLINE, so a fresh instance works without setup. The setters store
 * whatever list they are given, including null.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.NameConnectorEnum;

/** How exported reports are grouped into files and sheets, and how files and sheets are named. */
public class ExportFileSettingVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Dimension numbers whose members decide which file a sheet goes into. A dimension listed here
     * adds its member to the file name even when no rule names it.
     */
    private List<String> groupFile = new ArrayList<>();
    /**
     * Kept alongside groupFile, but sheet names are built without any group filter.
     */
    private List<String> groupSheet = new ArrayList<>();
    private NameConnectorEnum fileConnector = NameConnectorEnum.UNDERLINE;
    private NameConnectorEnum sheetConnector = NameConnectorEnum.UNDERLINE;
    /**
     * Ordered rules. Each one adds a fixed text, a template number or name, or a member number or
     * name.
     */
    private List<EmrPropertyEntry> fileNameRule = new ArrayList<>();
    private List<EmrPropertyEntry> sheetNameRule = new ArrayList<>();

    public List<String> getGroupFile() { return groupFile; }
    public void setGroupFile(List<String> groupFile) { this.groupFile = groupFile; }
    public List<String> getGroupSheet() { return groupSheet; }
    public void setGroupSheet(List<String> groupSheet) { this.groupSheet = groupSheet; }
    public NameConnectorEnum getFileConnector() { return fileConnector; }
    public void setFileConnector(NameConnectorEnum fileConnector) { this.fileConnector = fileConnector; }
    public NameConnectorEnum getSheetConnector() { return sheetConnector; }
    public void setSheetConnector(NameConnectorEnum sheetConnector) { this.sheetConnector = sheetConnector; }
    public List<EmrPropertyEntry> getFileNameRule() { return fileNameRule; }
    public void setFileNameRule(List<EmrPropertyEntry> fileNameRule) { this.fileNameRule = fileNameRule; }
    public List<EmrPropertyEntry> getSheetNameRule() { return sheetNameRule; }
    public void setSheetNameRule(List<EmrPropertyEntry> sheetNameRule) { this.sheetNameRule = sheetNameRule; }
}
