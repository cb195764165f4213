/*
 * Immutable result holding the conditions a trace query filters by. It is kept in
 * DatatraceFormContext for the strategies to read.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;

import kd.epm.epbs.common.model.bean.MemberBean;

/** How a trace query filters: whether the dimensions hold DC and the entity is a page dimension, the currency dimension, the report entity and the business model. */
public class DataTraceFilterConditionResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean dimContainDC;
    private final boolean entityInPageDim;
    private final String currencyDimNum;
    private final MemberBean entityMember;
    private final Long bizModelId;

    /**
     * All five values are set only here and never change, so a different condition needs a new
     * object.
     */
    public DataTraceFilterConditionResult(boolean dimContainDC, boolean entityInPageDim, String currencyDimNum, MemberBean entityMember, Long bizModelId) {
        this.dimContainDC = dimContainDC;
        this.entityInPageDim = entityInPageDim;
        this.currencyDimNum = currencyDimNum;
        this.entityMember = entityMember;
        this.bizModelId = bizModelId;
    }

    public boolean isDimContainDC() { return dimContainDC; }
    public boolean isEntityInPageDim() { return entityInPageDim; }
    public String getCurrencyDimNum() { return currencyDimNum; }
    public MemberBean getEntityMember() { return entityMember; }
    public Long getBizModelId() { return bizModelId; }
}
