/*
 * Hands each form lifecycle step to ComponentEditHelper, passing itself so the helper can reach
 * the view and model. It also resolves and caches the id of the model the component belongs to.
 */
package kd.epm.emr.formplugin.template;

import java.util.EventObject;

import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.template.helper.ComponentEditHelper;
import kd.epm.epbs.common.util.IDUtils;

public class ComponentEditPlugin extends AbstractEmrBaseFormPlugin implements ITemplateConstant {

    private Long modelId; //所属模型

    @Override
    public void initialize() {
        super.initialize();

        ComponentEditHelper.init(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ComponentEditHelper.registerListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ComponentEditHelper.initData(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ComponentEditHelper.clickEvent(this, evt);
    }

    public Long getCurrModelId() {
        // 模型的id，优先从页面参数中获取
        if (IDUtils.isNull(modelId)) {
            modelId = (this.getFormCustomParam("KEY_MODEL_ID") instanceof Long) ? (Long) this.getFormCustomParam("KEY_MODEL_ID") : Long.valueOf(this.getModelId());
        }

        return modelId;
    }

}
