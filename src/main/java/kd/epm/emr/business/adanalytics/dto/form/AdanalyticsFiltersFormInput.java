/*
 * Serializable input for the filters form. It identifies the model and the business model and
 * carries the current filter result and the relation field ids. The form can then start from the
 * existing filters.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;

public class AdanalyticsFiltersFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long bizModelId;
    private FiltersResult filtersResult;
    /**
     * Starts as an empty list, but the setter replaces the reference, so a caller can put null
     * here, and the list handed in is shared, not copied.
     */
    private List<Long> relationFieldIds = new ArrayList<>();

    public AdanalyticsFiltersFormInput() {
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
