// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.calculate.ctx): what a formula calculation runs on.
package kd.epm.epbs.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.formula.model.CalCommonDim;

public class CalContext implements Serializable {
    private final Long modelId;
    private final Long bizModelId;
    private final Long schemeId;
    private final Long orgId;
    private final List<CalCommonDim> commonDims;
    private String org;
    private final Map<String, Object> properties = new HashMap<>();

    public CalContext(Long modelId, Long bizModelId, Long schemeId, Long orgId, List<CalCommonDim> commonDims) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.schemeId = schemeId;
        this.orgId = orgId;
        this.commonDims = commonDims;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public List<CalCommonDim> getCommonDims() {
        return commonDims;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
