// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.combination): a union (integrated) business model.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class UnionModelBean implements Serializable {
    private final Long bizModelId;
    private final Long dmCatalogId;
    private final String number;
    private final LocaleString name;

    public UnionModelBean(Long bizModelId, Long dmCatalogId, String number, LocaleString name) {
        this.bizModelId = bizModelId;
        this.dmCatalogId = dmCatalogId;
        this.number = number;
        this.name = name;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDmCatalogId() {
        return dmCatalogId;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
