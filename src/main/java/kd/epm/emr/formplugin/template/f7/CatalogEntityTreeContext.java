/*
 * Carries the tree query settings for the catalog dialog, adding a model id and the id of the node
 * to focus to the base DynamicTreeContext.
 */
package kd.epm.emr.formplugin.template.f7;

import kd.epm.epbs.common.tree.DynamicTreeContext;

public class CatalogEntityTreeContext extends DynamicTreeContext {

    private long modelId;

    public CatalogEntityTreeContext(String baseEntityId) {
        super(baseEntityId);
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * 需要定位的树节点id
     */
    private String focusTplTreeId;

    public String getFocusTplTreeId() {
        return focusTplTreeId;
    }

    public void setFocusTplTreeId(String focusTplTreeId) {
        this.focusTplTreeId = focusTplTreeId;
    }


    /**
     * Appends an empty string, so the selected fields are exactly those of the base context.
     */
    @Override
    public String getSelectFields() {
        String selectFields = "";
        return super.getSelectFields() + selectFields;
    }


}
