// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice.bean): which data of a business model to clear.
package kd.epm.epbs.business.mservice.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext implements Serializable {
    private final Long modelId;
    private final Long bizModelId;
    private final Map<String, List<MemberScope>> cleanDimMemScopes = new HashMap<>();
    private QFilter qFilter;

    public CleanDataContext(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** Dimension number -> members to clear; filled by the caller. */
    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
