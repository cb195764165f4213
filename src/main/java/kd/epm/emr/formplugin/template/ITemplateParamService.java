/*
 * Supports the template parameter page: getFormTemplateParams names the form, getCustomParams asks
 * for its parameter map through sendMessage, and showParamsPage embeds that form in the
 * customparam_panel container. Implementors supply the page cache that holds the embedded page's
 * id.
 */
package kd.epm.emr.formplugin.template;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;

public interface ITemplateParamService extends IPluginProviderService<Object, Map<String, Object>> {

    /**
     * 参数设置区域
     */
    String CUSTOMPARAM_PANEL = "customparam_panel";

    /**
     * 缓存
     */
    IPageCache getPageCache();

    /**
     * 参数页面
     */
    default String getFormTemplateParams(){
        return "epbs_template_param_base";
    }

    /**
     * 参数设置
     */
    default Map<String, Object> setCustomParams(){
        return null;
    }


    /**
     * 获取参数
     * @return 参数
     */
    default Map<String, Object> getCustomParams(String opKey){
        //调用后续处理
        EpbsOperationResult<Map<String, Object>> result = sendMessage(getFormTemplateParams(), new EpbsContext(opKey, null));

        Map<String, Object> paramsMap = result.getData();

        return paramsMap;
    }


    /**
     * 显示参数页面
     */
    default void showParamsPage(Map<String, Object> customParams){
        String formId = getFormTemplateParams();

        // Any earlier instance of the form is closed first, so the panel holds only one copy.
        InteractivePageUtil.closePage(getView(), formId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The page id is obtained through InteractivePageUtil from the page cache, using the form
        // id as key.
        showParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), formId, true));
        showParameter.getOpenStyle().setTargetKey(CUSTOMPARAM_PANEL);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);

        // A null or empty map adds no custom params.
        if (MapUtils.isNotEmpty(customParams)){
            showParameter.getCustomParams().putAll(customParams);
        }

        showParameter.setSendToClient(true);
        getView().showForm(showParameter);
    }
}
