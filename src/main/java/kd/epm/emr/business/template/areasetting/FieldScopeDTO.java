/*
 * Carries one field condition between a page and the header model. It holds the model and business
 * model ids, the field number, the raw expression and the parsed IScopeInfo. It also holds flags
 * for metric, list mode, allowing null and single-or-sum display, plus the metric numbers. Its
 * only logic is that the float check and the float start position go through the scope info.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A field condition as typed or edited on a page, before it goes into a header cell: the parsed scope and what it is checked against. */
public class FieldScopeDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private long modelId;
    private Long bizModelId;
    private String fieldNum;
    private Object expression;
    /**
     * Starts as an empty ScopeInfo, so setFloatStartPos can be called before any scope is set.
     */
    private IScopeInfo scopeInfo = new ScopeInfo();
    private String floatStartPosDisplay;
    private boolean metric;
    private boolean listMode;
    private boolean allowSetNull;
    private boolean showSingleOrSum;
    private List<String> metrics = new ArrayList<>();

    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public String getFieldNum() { return fieldNum; }
    public void setFieldNum(String fieldNum) { this.fieldNum = fieldNum; }
    public Object getExpression() { return expression; }
    public void setExpression(Object expression) { this.expression = expression; }
    public IScopeInfo getIScopeInfo() { return scopeInfo; }
    public void setIScopeInfo(IScopeInfo scopeInfo) { this.scopeInfo = scopeInfo; }
    /**
     * A null scope info counts as not floating.
     */
    public boolean isFloat() { return scopeInfo != null && scopeInfo.isFloat(); }
    public String getFloatStartPosDisplay() { return floatStartPosDisplay; }
    public void setFloatStartPosDisplay(String display) { this.floatStartPosDisplay = display; }
    /**
     * Writes straight into the current scope info's float offset, so a scope info set afterwards
     * does not carry it; the shown text is kept separately in floatStartPosDisplay.
     */
    public void setFloatStartPos(int pos) { scopeInfo.setFloat_offset(pos); }
    public boolean isMetric() { return metric; }
    public void setMetric(boolean metric) { this.metric = metric; }
    public boolean isListMode() { return listMode; }
    public void setListMode(boolean listMode) { this.listMode = listMode; }
    public boolean isAllowSetNull() { return allowSetNull; }
    public void setAllowSetNull(boolean allowSetNull) { this.allowSetNull = allowSetNull; }
    public boolean isShowSingleOrSum() { return showSingleOrSum; }
    public void setShowSingleOrSum(boolean showSingleOrSum) { this.showSingleOrSum = showSingleOrSum; }
    public List<String> getMetrics() { return metrics; }
    /**
     * Null becomes an empty list, so getMetrics never returns null; the given list itself is
     * stored.
     */
    public void setMetrics(List<String> metrics) { this.metrics = metrics == null ? new ArrayList<>() : metrics; }
}
