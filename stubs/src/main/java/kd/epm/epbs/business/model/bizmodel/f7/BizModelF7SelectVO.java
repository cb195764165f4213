// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): a business model (or domain) picked in the selector.
package kd.epm.epbs.business.model.bizmodel.f7;

import java.io.Serializable;

public class BizModelF7SelectVO implements Serializable {
    private final Long bizModelId;
    private final Long domainId;
    private final String name;

    public BizModelF7SelectVO(Long bizModelId, Long domainId, String name) {
        this.bizModelId = bizModelId;
        this.domainId = domainId;
        this.name = name;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public String getName() {
        return name;
    }
}
