/*
 * A mutable bag that a trace-page action fills before it runs a DatatraceFormEventStrategy. It
 * holds the sheet, the clicked cell and the filter maps. The strategies write into the sheet
 * through it and append client updates to cellValues, which the caller then sends on. Every field
 * is set by setter, so a strategy sees only what the caller has filled in.
 */
package kd.epm.emr.business.datatrace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.spread.sheet.ISheet;

/** What a data-trace strategy works on: the sheet, the cell values to send, the filters and the clicked cell. */
public class DatatraceFormContext {
    /**
     * A primitive that defaults to 0. The strategies use it to reach the model cache and the
     * member lookups.
     */
    private long modelId;
    private Long bizModelId;
    private ISheet sheet;
    /**
     * RefreshDataStrategy writes one row for each measure in this list, starting at sheet row 1. A
     * null or empty list leaves the sheet unchanged.
     */
    private List<DataTraceLinkParams.Measure> measureList;
    /**
     * Each sheet write appends a map of row, column and value here. A null list means the sheet is
     * changed but no update is recorded.
     */
    private List<Map<String, Object>> cellValues;
    private DataTraceFilterConditionResult dataTraceFilterConditionResult;
    private String entityNum;
    private String linkSource;
    private Set<String> needSumNumbers;
    private Set<String> notFilterNumbers;
    /**
     * Members that apply to every row, keyed by field number. They fill a header column when a
     * measure has no member of its own for it. They are also the base for the trace-origin lookup,
     * where the measure's own members take precedence.
     */
    private LinkedHashMap<String, Object> filterMemberMap = new LinkedHashMap<>();
    /**
     * When this map is not empty, every row is marked SUM, whatever the measure's own scope.
     */
    private LinkedHashMap<String, FieldScope> sumFilterMemberMap = new LinkedHashMap<>();
    private SpreadEasyInvoker easyInvoker;
    private String showType;
    private String periodDimFieldNum;
    /**
     * The clicked cell. If either coordinate is null, ExpandRowsStrategy does nothing and returns
     * "".
     */
    private Integer clickRowNum;
    private Integer clickColNum;
    private IClientViewProxy clientViewProxy;
    private boolean pivot;
    private IFormView view;
    private String processNumber;
    private String fromEntityNumber;

    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public ISheet getSheet() { return sheet; }
    public void setSheet(ISheet sheet) { this.sheet = sheet; }
    public List<DataTraceLinkParams.Measure> getMeasureList() { return measureList; }
    public void setMeasureList(List<DataTraceLinkParams.Measure> measureList) { this.measureList = measureList; }
    public List<Map<String, Object>> getCellValues() { return cellValues; }
    public void setCellValues(List<Map<String, Object>> cellValues) { this.cellValues = cellValues; }
    public DataTraceFilterConditionResult getDataTraceFilterConditionResult() { return dataTraceFilterConditionResult; }
    public void setDataTraceFilterConditionResult(DataTraceFilterConditionResult r) { this.dataTraceFilterConditionResult = r; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getLinkSource() { return linkSource; }
    public void setLinkSource(String linkSource) { this.linkSource = linkSource; }
    public Set<String> getNeedSumNumbers() { return needSumNumbers; }
    public void setNeedSumNumbers(Set<String> needSumNumbers) { this.needSumNumbers = needSumNumbers; }
    public Set<String> getNotFilterNumbers() { return notFilterNumbers; }
    public void setNotFilterNumbers(Set<String> notFilterNumbers) { this.notFilterNumbers = notFilterNumbers; }
    public LinkedHashMap<String, Object> getFilterMemberMap() { return filterMemberMap; }
    public void setFilterMemberMap(LinkedHashMap<String, Object> filterMemberMap) { this.filterMemberMap = filterMemberMap; }
    public LinkedHashMap<String, FieldScope> getSumFilterMemberMap() { return sumFilterMemberMap; }
    public void setSumFilterMemberMap(LinkedHashMap<String, FieldScope> m) { this.sumFilterMemberMap = m; }
    public SpreadEasyInvoker getEasyInvoker() { return easyInvoker; }
    public void setEasyInvoker(SpreadEasyInvoker easyInvoker) { this.easyInvoker = easyInvoker; }
    public String getShowType() { return showType; }
    public void setShowType(String showType) { this.showType = showType; }
    public String getPeriodDimFieldNum() { return periodDimFieldNum; }
    public void setPeriodDimFieldNum(String periodDimFieldNum) { this.periodDimFieldNum = periodDimFieldNum; }
    public Integer getClickRowNum() { return clickRowNum; }
    public void setClickRowNum(Integer clickRowNum) { this.clickRowNum = clickRowNum; }
    public Integer getClickColNum() { return clickColNum; }
    public void setClickColNum(Integer clickColNum) { this.clickColNum = clickColNum; }
    public IClientViewProxy getClientViewProxy() { return clientViewProxy; }
    public void setClientViewProxy(IClientViewProxy clientViewProxy) { this.clientViewProxy = clientViewProxy; }
    public boolean isPivot() { return pivot; }
    public void setPivot(boolean pivot) { this.pivot = pivot; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public String getProcessNumber() { return processNumber; }
    public void setProcessNumber(String processNumber) { this.processNumber = processNumber; }
    public String getFromEntityNumber() { return fromEntityNumber; }
    public void setFromEntityNumber(String fromEntityNumber) { this.fromEntityNumber = fromEntityNumber; }
}
