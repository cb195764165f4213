/*
 * Carries the inputs of a dynamic factor report query as a serializable bean. It is filled either
 * through the four-argument constructor or through the no-argument constructor and the setters.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.dataadjust.FieldInfo;

/** What the dynamic factor report queries: the model, business model, the grouping fields and the metric summed. */
public class ShareFactorReportQueryParam implements Serializable {
    /**
     * The ids are primitive longs, so an unset model or business model reads as 0, never null.
     */
    private long modelId;
    private long bizModelId;
    /**
     * Holds the caller's list itself, not a copy, so a later change to that list shows here.
     */
    private List<FieldInfo> fieldInfoList;
    /**
     * The metric is named by its number, so any lookup of the metric happens in the code that
     * reads this bean.
     */
    private String metricNumber;

    public ShareFactorReportQueryParam() {
    }

    public ShareFactorReportQueryParam(long modelId, long bizModelId, List<FieldInfo> fieldInfoList, String metricNumber) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldInfoList = fieldInfoList;
        this.metricNumber = metricNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }
}
