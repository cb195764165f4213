/*
 * Serializable result of the filters form: the edited filter result plus the relation field ids
 * chosen with it, the same pair the filters form input carries in.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;

public class AdanalyticsFiltersFormResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private FiltersResult filtersResult;
    private List<Long> relationFieldIds = new ArrayList<>();

    public AdanalyticsFiltersFormResult() {
    }

    /**
     * Keeps both references as passed, so a null list replaces the empty default.
     */
    public AdanalyticsFiltersFormResult(FiltersResult filtersResult, List<Long> relationFieldIds) {
        this.filtersResult = filtersResult;
        this.relationFieldIds = relationFieldIds;
    }

    public FiltersResult getFiltersResult() {
        return filtersResult;
    }

    public void setFiltersResult(FiltersResult filtersResult) {
        this.filtersResult = filtersResult;
    }

    public List<Long> getRelationFieldIds() {
        return relationFieldIds;
    }

    public void setRelationFieldIds(List<Long> relationFieldIds) {
        this.relationFieldIds = relationFieldIds;
    }
}
