/*
 * Gives template parameter forms a shape: the panel is drawn on new data through showCustomParams,
 * and receiveMessage returns getCustomParams as a successful result.
 */
package kd.epm.emr.formplugin.template;

import java.util.EventObject;
import java.util.Map;

import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 此插件提供模板参数界面的简单架构
 *  一个展示参数面板(默认提供空白实现，子类实现),一个获取模板业务参数的方法(默认返回null，子类实现)
 *  通过IConsumerService事件触发时，返回子类获取的参数
 */
public class AbstractTemplateParamPlugin extends AbstractEmrBaseFormPlugin implements IConsumerService<Object, Map<String, Object>> {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showCustomParams();
    }

    /**
     * 返回getCustomParams()获取的参数
     */
    public EpbsOperationResult receiveMessage(IContext context) {
    	context.getOpKey();
        // The data is whatever getCustomParams returns, which is null unless a subclass overrides
        // it; the result is still marked as success.
        Map<String,Object> data = getCustomParams();
        return new EpbsOperationResult(true,"success",data);

    }

    /**
     * 专注于展示
     */
    protected void showCustomParams(){}

    /**
     * Subclasses override this to supply the template's business parameters.
     */
    protected Map<String,Object> getCustomParams(){return null;}
}
