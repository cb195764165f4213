/*
 * Carries the keys that pick which organisation structure applies: model, business model, entity
 * dimension and the scenario, year and period member ids, all fixed at construction. The only
 * mutable parts are the sorted-dictionary switch and the table that callers fill. This class
 * neither reads the switch nor touches the table itself.
 */
package kd.epm.emr.business.model.dimension;

import java.io.Serializable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Which organisation structure is in force: the model, business model, entity dimension and the
 * scenario, year and period members. With the sorted dictionary open, the version filter also
 * keeps, per organisation (number, id), the change record in force.
 */
public class FilterOrgStructParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long bizModelDomainId;
    private final Long entityDimensionId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    /**
     * False unless set, and it only records the choice: the table below is kept whatever its
     * value.
     */
    private boolean openSortedDictionary;
    /**
     * Created empty with the object and never replaced, so every caller works on the same live
     * table; a second put for the same number and id replaces the earlier record.
     */
    private final Table<String, Long, EntityChangeRd> sortedDictionary = HashBasedTable.create();

    public FilterOrgStructParam(Long modelId, Long bizModelDomainId, Long entityDimensionId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.bizModelDomainId = bizModelDomainId;
        this.entityDimensionId = entityDimensionId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(Long modelId, Long entityDimensionId, MemberBean scenario, MemberBean year, MemberBean period) {
        // The business model is always 0 here, and each absent member gives 0 rather than null;
        // for example, a null year leaves getYearId() at 0.
        this(modelId, 0L, entityDimensionId, id(scenario), id(year), id(period));
    }

    private static Long id(MemberBean member) {
        return member == null ? 0L : member.getId();
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelDomainId() {
        return bizModelDomainId;
    }

    public Long getEntityDimensionId() {
        return entityDimensionId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public boolean isOpenSortedDictionary() {
        return openSortedDictionary;
    }

    public void setOpenSortedDictionary(boolean openSortedDictionary) {
        this.openSortedDictionary = openSortedDictionary;
    }

    /** Organisation number, organisation id, the change record in force. */
    public Table<String, Long, EntityChangeRd> getSortedDictionary() {
        return sortedDictionary;
    }
}
