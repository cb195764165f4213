// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.context): permission request on a catalog tree and its list rows.
package kd.epm.epbs.business.permission.data.context;

import java.util.Map;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext extends PermContext<BizTreeListPermContext> {
    private final String catalogEntity;
    private final String listEntity;
    private Map<String, ?> customParam;
    private transient Object handler;

    public BizTreeListPermContext(Long modelId, String catalogEntity, String listEntity, DataPermTypeEnum permType) {
        super(modelId, permType);
        this.catalogEntity = catalogEntity;
        this.listEntity = listEntity;
    }

    public String getCatalogEntity() {
        return catalogEntity;
    }

    public String getListEntity() {
        return listEntity;
    }

    public Map<String, ?> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, ?> customParam) {
        this.customParam = customParam;
    }

    public Object getHandler() {
        return handler;
    }

    /** The app-specific handler that decides row permissions; rows are read from the store when none. */
    public void setHandler(Object handler) {
        this.handler = handler;
    }
}
