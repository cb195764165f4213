/*
 * Serializable input for a data query page: either a saved scheme to load or parameters passed
 * from another page, plus the scheme to restore afterwards. Each constructor fixes the source
 * type. The two-argument constructors set SourceTypeEnum's string for a scheme or for a linked
 * query, and the three-argument one takes any string. Limit lists for business models come with it
 * and start empty.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;

public class DataQueryParamsInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null when built for a scheme; set for linked and explicit-source inputs.
     */
    private EmrDataQueryParams emrDataQueryParams;
    private String schemeId;
    private String oldSchemeId;
    /**
     * Holds the type string, such as "scheme" or "linkquery", not the enum constant; the
     * three-argument constructor stores whatever it is given.
     */
    private String sourceType;
    /**
     * False unless the linked-query constructor or setSearch sets it.
     */
    private boolean search;
    /**
     * The initializer runs for every constructor, so the list is never null unless
     * setLimitDtos(null) is called.
     */
    private List<DataQueryParamsLimitDto> limitDtos = new ArrayList<>();

    public DataQueryParamsInput() {
    }

    public EmrDataQueryParams getEmrDataQueryParams() {
        return emrDataQueryParams;
    }

    public void setEmrDataQueryParams(EmrDataQueryParams emrDataQueryParams) {
        this.emrDataQueryParams = emrDataQueryParams;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getOldSchemeId() {
        return oldSchemeId;
    }

    public void setOldSchemeId(String oldSchemeId) {
        this.oldSchemeId = oldSchemeId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public List<DataQueryParamsLimitDto> getLimitDtos() {
        return limitDtos;
    }

    public void setLimitDtos(List<DataQueryParamsLimitDto> limitDtos) {
        this.limitDtos = limitDtos;
    }

    /** Opening a saved scheme: the scheme is loaded, then the old default scheme is restored. */
    public DataQueryParamsInput(String schemeId, String oldSchemeId) {
        // On this path emrDataQueryParams stays null and search stays false.
        this.schemeId = schemeId;
        this.oldSchemeId = oldSchemeId;
        this.sourceType = SourceTypeEnum.Scheme.getType();
    }

    /** A linked query from another page: it runs the given parameters at once, then restores the old scheme. */
    public DataQueryParamsInput(EmrDataQueryParams emrDataQueryParams, String oldSchemeId) {
        // schemeId stays null here; this is the only constructor that sets search to true.
        this.emrDataQueryParams = emrDataQueryParams;
        this.oldSchemeId = oldSchemeId;
        this.sourceType = SourceTypeEnum.LinkQuuery.getType();
        this.search = true;
    }

    /** Parameters of the given source type, restoring the old scheme (if any) afterwards. */
    public DataQueryParamsInput(EmrDataQueryParams emrDataQueryParams, String sourceType, String oldSchemeId) {
        // search stays false and schemeId stays null; sourceType is not checked against
        // SourceTypeEnum.
        this.emrDataQueryParams = emrDataQueryParams;
        this.sourceType = sourceType;
        this.oldSchemeId = oldSchemeId;
    }
}
