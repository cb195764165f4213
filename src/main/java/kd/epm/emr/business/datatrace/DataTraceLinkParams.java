/*
 * The serializable parameters a trace tab is opened with. The measure list becomes the rows of the
 * trace sheet. The dimension infos describe the fixed fields. needSumFieldNums names the fields
 * that are summed.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.FieldScope;

/** What a data-trace page is opened with: the business model, the traced measures and the fixed dimensions. */
public class DataTraceLinkParams implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The business model whose fields give the trace sheet its columns.
     */
    private Long bizModelId;
    private String tabName;
    /**
     * This starts as FALSE, and the setter takes a primitive, so the getter never returns null.
     */
    private Boolean pivotTable = Boolean.FALSE;
    /**
     * The lists start empty rather than null, but a setter can replace them with null.
     */
    private List<Measure> measureList = new ArrayList<>();
    private List<DataTraceDimensionInfo> dataTraceDimensionInfos = new ArrayList<>();
    /**
     * This starts null, unlike the lists, so readers must check for null.
     */
    private Set<String> needSumFieldNums;

    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public String getTabName() { return tabName; }
    public void setTabName(String tabName) { this.tabName = tabName; }
    public Boolean getPivotTable() { return pivotTable; }
    public void setPivotTable(boolean pivotTable) { this.pivotTable = pivotTable; }
    public List<Measure> getMeasureList() { return measureList; }
    @SuppressWarnings("unchecked")
    public void setMeasureList(List<? extends Measure> measureList) { this.measureList = (List<Measure>) measureList; }
    public List<DataTraceDimensionInfo> getDataTraceDimensionInfos() { return dataTraceDimensionInfos; }
    @SuppressWarnings("unchecked")
    public void setDataTraceDimensionInfos(List<? extends DataTraceDimensionInfo> infos) { this.dataTraceDimensionInfos = (List<DataTraceDimensionInfo>) infos; }
    public Set<String> getNeedSumFieldNums() { return needSumFieldNums; }
    public void setNeedSumFieldNums(Set<String> needSumFieldNums) { this.needSumFieldNums = needSumFieldNums; }

    /** One traced value: the measure, its value and the members of the other fields of its cell. */
    public static class Measure implements Serializable {
        private static final long serialVersionUID = 1L;
        private String measureNumber;
        private Object measureValue;
        /**
         * Members of the other fields of the cell, keyed by field number. On a sheet row they take
         * precedence over the context's filter members.
         */
        private Map<String, Object> commonMemberMap;
        /**
         * When this is set, the row is shown as SUM instead of DETAIL, and no origin link is
         * looked up for it.
         */
        private FieldScope fieldScope;

        public String getMeasureNumber() { return measureNumber; }
        public void setMeasureNumber(String measureNumber) { this.measureNumber = measureNumber; }
        public Object getMeasureValue() { return measureValue; }
        public void setMeasureValue(Object measureValue) { this.measureValue = measureValue; }
        public Map<String, Object> getCommonMemberMap() { return commonMemberMap; }
        public void setCommonMemberMap(Map<String, Object> commonMemberMap) { this.commonMemberMap = commonMemberMap; }
        public FieldScope getFieldScope() { return fieldScope; }
        public void setFieldScope(FieldScope fieldScope) { this.fieldScope = fieldScope; }
    }
}
