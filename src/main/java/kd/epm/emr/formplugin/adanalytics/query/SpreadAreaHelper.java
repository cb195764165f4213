/*
 * Opens the spread display form inside the content panel and passes operations to it as messages,
 * keeping a page-cache flag that records whether a query has been sent. sendMessage marks that
 * flag for a QueryOperInfo, then checks it if asked, and wraps the operation in an EpbsContext
 * keyed by its class name before sending it through the plugin.
 */
package kd.epm.emr.formplugin.adanalytics.query;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.emr.business.adanalytics.base.IOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.QueryOperInfo;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;

/**
 * 展示界面
 *
 */
public class SpreadAreaHelper {
    protected static final String CONTENTPANEL="contentpanel";
    public static void initV2(EmrAdanalyticsQueryPlugin plugin){
        FormShowParameter showParameter = new FormShowParameter();
        // The page id comes from InteractivePageUtil using the plugin's page cache, and the form
        // is then opened inside CONTENTPANEL.
        String pageId = InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), "emr_adanalytics_spreadv2",true);
        showParameter.setPageId(pageId);
        showParameter.setFormId("emr_adanalytics_spreadv2");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CONTENTPANEL);
        plugin.getView().showForm(showParameter);
    }
    /**
     * 设置是否进行过查询操作
     * @param plugin
     * @param hasQuery
     */
    protected static void setCurrentHasQuery(EmrAdanalyticsQueryPlugin plugin, boolean hasQuery){
        plugin.getPageCache().put("spread_query_hasQuery", hasQuery ? "1" : "0");
    }

    /**
     * 是否进行过查询操作
     * @param plugin
     * @param showKDBizException 是否弹出异常信息
     */
    protected static boolean getCurrentHasQuery(EmrAdanalyticsQueryPlugin plugin,boolean showKDBizException){
        String data = plugin.getPageCache().get("spread_query_hasQuery");

        boolean result = "1".equalsIgnoreCase(data);
        // Throws only when no query has been recorded and the caller asked for the check;
        // otherwise it returns the flag.
        if(!result && showKDBizException){
            throw new KDBizException(ResManager.loadKDString("请执行查询操作。","EmrAdanalyticsQueryPlugin_3","epm-emr-formplugin"));
        }
        return result;
    }

    /**
     * 发送消息到展示界面，根据加载的插件，发送消息到具体的插件
     * @param plugin
     * @param operInfo
     * @param checkHasQuery
     */
    public static void sendMessage(EmrAdanalyticsQueryPlugin plugin,IOperInfo operInfo,boolean checkHasQuery){
        if(operInfo==null){
            return;
        }
        // The flag is set before the check below, so a query message always passes its own check.
        if(operInfo instanceof QueryOperInfo){
            setCurrentHasQuery(plugin,true);
        }
        if(checkHasQuery){
            //校验
            getCurrentHasQuery(plugin,checkHasQuery);
        }
        // The key is Class.toString(), so it carries the "class " prefix before the fully
        // qualified name of the operation type.
        EpbsContext context = new EpbsContext(operInfo.getClass().toString(), operInfo);
        plugin.sendMessage(context);
    }

}
