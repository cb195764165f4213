/*
 * Carries the report list's filter choices between steps as a serializable value. Its collections
 * start empty and keep insertion order. baseMemMap and defCurrenctMap have no setters, so callers
 * fill them through their getters.
 */
package kd.epm.emr.business.report.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.epbs.common.util.Pair;

/**
 * The report list's filter: model, scheme, the chosen main dimension members (with the base member of
 * shared ones), the other record dimensions' chosen members, the currency dimension and whether the
 * currency is the entity's default (DC), with each entity's default currency, and the templates.
 */
public class ReportFilterParamVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This is a primitive, so an unset model reads as 0. The scheme id below is boxed and may be
     * null.
     */
    private long modelId;
    private Long rptSchemeId;
    private Set<Long> mainDimMems = new LinkedHashSet<>();
    private Map<Long, Long> baseMemMap = new LinkedHashMap<>();
    private Map<String, ReportAreaDimInfo> reportListDimInfos = new LinkedHashMap<>();
    private Pair<String, String> currencyPair;
    private boolean dc;
    /**
     * Keyed per entity, holding that entity's default currency. It is filled through
     * getDefCurrenctMap.
     */
    private Map<Long, Long> defCurrenctMap = new LinkedHashMap<>();
    private Collection<Long> templates = new ArrayList<>();

    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public Long getRptSchemeId() { return rptSchemeId; }
    public void setRptSchemeId(Long rptSchemeId) { this.rptSchemeId = rptSchemeId; }
    public Set<Long> getMainDimMems() { return mainDimMems; }
    /**
     * Takes the set as given, null included, unlike setReportListDimInfos.
     */
    public void setMainDimMems(Set<Long> mainDimMems) { this.mainDimMems = mainDimMems; }
    public Map<Long, Long> getBaseMemMap() { return baseMemMap; }
    public Map<String, ReportAreaDimInfo> getReportListDimInfos() { return reportListDimInfos; }
    /**
     * A null map is replaced by an empty one, so getReportListDimInfos never returns null.
     */
    public void setReportListDimInfos(Map<String, ReportAreaDimInfo> m) { this.reportListDimInfos = m == null ? new LinkedHashMap<>() : m; }
    public Pair<String, String> getCurrencyPair() { return currencyPair; }
    public void setCurrencyPair(Pair<String, String> currencyPair) { this.currencyPair = currencyPair; }
    public boolean isDC() { return dc; }
    public void setDC(boolean dc) { this.dc = dc; }
    public Map<Long, Long> getDefCurrenctMap() { return defCurrenctMap; }
    public Collection<Long> getTemplates() { return templates; }
    /**
     * Stores the collection as given, so later changes made by the caller show here, and a null is
     * kept.
     */
    public void setTemplates(Collection<Long> templates) { this.templates = templates; }
}
