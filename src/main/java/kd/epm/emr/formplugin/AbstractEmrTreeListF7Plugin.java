/*
 * Base for tree-list F7 plugins. It makes user memory remember the domain field, returns model
 * values cast to whatever type the caller assigns, and resolves a business domain id. getDomainlId
 * reads the id from a bound domain field when the entity has one. Otherwise it tries three custom
 * show parameters in turn and then the page cache.
 */
package kd.epm.emr.formplugin;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

public abstract class AbstractEmrTreeListF7Plugin<T extends DynamicTreeContext>
        extends AbstractTreeListF7Plugin {

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean bean = super.initUserMemoryBean();
        if (bean != null) {
            bean.getProp().setF7Fields(Collections.singletonList("domain"));
        }
        return bean;
    }

    @Override
    public <T> T getModelValue(String property) {
        // The method's own T hides the class's type parameter, and the cast is unchecked. A
        // mismatched target type shows up as a ClassCastException at the point where the caller
        // uses the value.
        return (T) this.getModel().getValue(property);
    }

    public long getDomainlId() {
        long modelId = 0l;
        // This checks the entity type's properties, not the value. A form with a domain property
        // therefore never falls back to parameters, and returns 0 when that field is empty.
        boolean exist = this.getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey("domain");
        if (exist) {
            // 直接绑定模型
            DynamicObject model =(DynamicObject)this.getView().getModel().getValue("domain");
            if (null != model) {
                modelId = model.getLong("id");
            }
        }else{
            // 不直接绑定模型，从参数中获取
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_BIZDOMAIN_ID"));
            // Each fallback runs only while no id has been found, so the first source with an id
            // wins. The order is KEY_BIZDOMAIN_ID, then domain, then domianId, then the page cache
            // entry KEY_BIZDOMAIN_ID.
            if (IDUtils.isNull(modelId)){
                modelId =  IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("domain"));
            }
            if (IDUtils.isNull(modelId)){
                modelId =  IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("domianId"));
            }
            if (IDUtils.isNull(modelId)){
                modelId = IDUtils.toLong(this.getView().getPageCache().get("KEY_BIZDOMAIN_ID"));
            }
        }
        return modelId;
    }
}
