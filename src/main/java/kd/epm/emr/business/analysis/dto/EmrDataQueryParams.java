/*
 * Serializable query parameters shared by multi-dimension and relation queries: ids of the query,
 * model and business model, a display style, the selected members per field, several condition
 * strings and two exclusion flags. OlapDataQueryParams and RelationDataQueryParams each wrap one
 * instance, and DataQueryParamsInput carries one for linked queries. The fields are plain values
 * with no checks, so any of them may be null unless the caller set it.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;

public class EmrDataQueryParams implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The boxed Long ids stay null until set, unlike the boolean flags below, which default to
     * false.
     */
    private Long id;
    private Long modelId;
    private Long bizModelId;
    private String displayStyle;
    /**
     * Selected members keyed by a Long id. The map starts empty, and HashMap keeps no key order,
     * so iteration does not follow the order of selection.
     */
    private Map<Long, AnalysisSelectedItem> fieldMap = new HashMap<>();
    /**
     * The condition, filter, pivot and dynamic-dimension settings are kept as opaque strings;
     * nothing here parses or checks them.
     */
    private String filterGridConditionStr;
    private String outQFilterStr;
    private String pivotStr;
    private String dynamicDimStr;
    /**
     * Both flags default to false when not set.
     */
    private boolean excludeNullData;
    private boolean excludeDynamicData;

    public EmrDataQueryParams() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public Map<Long, AnalysisSelectedItem> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<Long, AnalysisSelectedItem> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public String getFilterGridConditionStr() {
        return filterGridConditionStr;
    }

    public void setFilterGridConditionStr(String filterGridConditionStr) {
        this.filterGridConditionStr = filterGridConditionStr;
    }

    public String getOutQFilterStr() {
        return outQFilterStr;
    }

    public void setOutQFilterStr(String outQFilterStr) {
        this.outQFilterStr = outQFilterStr;
    }

    public String getPivotStr() {
        return pivotStr;
    }

    public void setPivotStr(String pivotStr) {
        this.pivotStr = pivotStr;
    }

    public String getDynamicDimStr() {
        return dynamicDimStr;
    }

    public void setDynamicDimStr(String dynamicDimStr) {
        this.dynamicDimStr = dynamicDimStr;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public boolean isExcludeDynamicData() {
        return excludeDynamicData;
    }

    public void setExcludeDynamicData(boolean excludeDynamicData) {
        this.excludeDynamicData = excludeDynamicData;
    }

    /**
     * Gives a short summary: the ids and the number of selected fields, but not the members or the
     * condition strings. E.g. id 5, modelId 7, bizModelId null and two fields print as
     * EmrDataQueryParams{id=5, modelId=7, bizModelId=null, fields=2}.
     */
    @Override
    public String toString() {
        // A null fieldMap, possible after setFieldMap(null), counts as 0 instead of throwing.
        return "EmrDataQueryParams{id=" + id + ", modelId=" + modelId + ", bizModelId=" + bizModelId + ", fields=" + (fieldMap == null ? 0 : fieldMap.size()) + "}";
    }
}
