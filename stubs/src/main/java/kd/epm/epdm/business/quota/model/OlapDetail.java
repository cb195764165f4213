// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.model): detail of an OLAP indicator.
package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.List;

public class OlapDetail {
    private Long modelId;
    private Long bizModelId;
    private List<OlapDetailDim> dims = new ArrayList<>();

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

    public List<OlapDetailDim> getDims() {
        return dims;
    }

    public void setDims(List<OlapDetailDim> dims) {
        this.dims = dims;
    }
}
