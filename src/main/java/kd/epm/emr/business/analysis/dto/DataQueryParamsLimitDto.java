/*
 * Serializable pairing of one model id with its list of business-model limit ids;
 * DataQueryParamsInput carries a list of these.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataQueryParamsLimitDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    /**
     * Starts empty; being a list, it keeps duplicate ids as given.
     */
    private List<Long> bizModelLimitIds = new ArrayList<>();

    public DataQueryParamsLimitDto() {
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getBizModelLimitIds() {
        return bizModelLimitIds;
    }

    public void setBizModelLimitIds(List<Long> bizModelLimitIds) {
        this.bizModelLimitIds = bizModelLimitIds;
    }
}
