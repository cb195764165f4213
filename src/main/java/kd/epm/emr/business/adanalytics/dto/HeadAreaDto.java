/*
 * Serializable head settings of an analysis. createNewSaveDto fills in the starting values, and
 * AdanalyticsHelper.checkHead requires modelId and bizModelId to resolve in the model cache.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

public class HeadAreaDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both ids pass through LongUtil.isvalidLong before any cache lookup; a null or invalid id
     * makes the lookups return null.
     */
    private Long modelId;
    private Long bizModelId;
    /**
     * Not set by createNewSaveDto, so a new save starts with null here.
     */
    private Long mainEntityId;
    /**
     * Holds a FloatMemberDisplayEnum number; new saves use NUMBER.
     */
    private String displayStyle;
    /**
     * Is 0 after the no-arg constructor; new saves use 100.
     */
    private int pageSize;
    /**
     * Holds an AmountUnitEnum code; new saves use YUAN.
     */
    private int unit;
    /**
     * True in new saves, while the two flags below stay false.
     */
    private boolean filterAgg;
    private boolean filterNodataMember;
    private boolean hideNodata;

    public HeadAreaDto() {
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

    public Long getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(Long mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public boolean isFilterAgg() {
        return filterAgg;
    }

    public void setFilterAgg(boolean filterAgg) {
        this.filterAgg = filterAgg;
    }

    public boolean isFilterNodataMember() {
        return filterNodataMember;
    }

    public void setFilterNodataMember(boolean filterNodataMember) {
        this.filterNodataMember = filterNodataMember;
    }

    public boolean isHideNodata() {
        return hideNodata;
    }

    public void setHideNodata(boolean hideNodata) {
        this.hideNodata = hideNodata;
    }
}
