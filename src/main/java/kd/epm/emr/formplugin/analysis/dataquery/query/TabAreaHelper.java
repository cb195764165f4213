/*
 * Shows query results in one of two tabs of the form, a list page or a BI page, each opened inside
 * a container of the current view. The page cache holds the active tab type and, for each tab, the
 * id of the last query it showed. queryResult routes by the cached tab type, with list as the
 * default. When a caller asks for the id check, a tab whose cached id equals the query id is not
 * reopened. qingData opens the query in a new main tab instead.
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.base.AnalysisResultTypeEnum;
import kd.epm.emr.business.analysis.base.EmrDataQueryConstant;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;

public class TabAreaHelper implements EmrDataQueryConstant {
    protected static final String TABAP = "tabap";
    protected static final String TABBI = "tabbi";
    protected static final String TABLIST = "tablist";
    protected static final String RESULTPANELAP = "resultpanelap";
    protected static final String BIRESULTAP = "biresultap";

    protected static void setCurPage(EmrDataQueryAnalysisPlugin plugin, AnalysisResultTypeEnum resultType) {
        plugin.getPageCache().put("tool_result_type", resultType.getType());
    }

    /**
     * A missing or unrecognised cached type yields List, the default passed to getEnumByType.
     */
    protected static AnalysisResultTypeEnum getCurPage(EmrDataQueryAnalysisPlugin plugin) {
        String data = (String)plugin.getPageCache().get("tool_result_type");
        return AnalysisResultTypeEnum.getEnumByType(data, AnalysisResultTypeEnum.List);
    }

    /**
     * The tab key gives each tab its own cache entry, so the BI and list ids are tracked
     * separately.
     */
    protected static Long getPageQueryId(EmrDataQueryAnalysisPlugin plugin, String key) {
        String data = (String)plugin.getPageCache().get("tool_result_pageid_" + key);
        return TypeUtils.convertToLong(data);
    }

    protected static void setPageQueryId(EmrDataQueryAnalysisPlugin plugin, String key, Long queryId) {
        // A null query id is stored as "0".
        plugin.getPageCache().put("tool_result_pageid_" + key, queryId == null ? "0" : queryId.toString());
    }

    /**
     * 查询
     */
    public static void queryResult(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams query){
        // Passes false for the id check, so the result page is always reopened.
        AnalysisResultTypeEnum resultTypeEnum = getCurPage(plugin);
        if(resultTypeEnum == AnalysisResultTypeEnum.Bi){
            TabAreaHelper.biData(plugin, query, false);
        } else {
            TabAreaHelper.listData(plugin, query, false);
        }
    }

    protected static void biData(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams query, boolean isCheckQueryId){
        // Validation comes before the tab switch and before the cached id is updated.
        DataQueryHelper.check(query);

        Tab tab = (Tab)plugin.getView().getControl("tabap");
        // The current page type is recorded only when the tab control exists.
        if (tab != null){
            tab.activeTab(TABBI);
            setCurPage(plugin, AnalysisResultTypeEnum.Bi);
        }
        // Export and display buttons are hidden for BI results; listData shows them again.
        plugin.getView().setVisible(false, new String[]{"exportexcel", "btn_display"});


        if(isCheckQueryId){
            Long curQureyId = getPageQueryId(plugin, TABBI);
            // For example, with cached id 42 and query id 42, the method returns and the existing
            // result page stays. query.getId() must not be null here.
            if (query.getId().equals(curQureyId)){
                return;
            }
        }
        setPageQueryId(plugin, TABBI, query.getId());

        FormShowParameter lsp = FormHelper.createFormParam(query);
        lsp.setFormId("emr_dataquery_biresult");
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        // The result form is opened inside the BI container, with this view's page id as its
        // parent.
        lsp.getOpenStyle().setTargetKey(BIRESULTAP);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCaption(ResManager.loadKDString("查询结果", "EmrModelDataQueryAnalysisPlugin_6", "epm-emr-formplugin", new Object[0]));
        lsp.setParentFormId(plugin.getView().getFormShowParameter().getPageId());

        plugin.getView().showForm(lsp);
    }

    protected static void listData(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams query, boolean isCheckQueryId){
        DataQueryHelper.check(query);
        Tab tab = (Tab)plugin.getView().getControl("tabap");
        if (tab != null){
            tab.activeTab(TABLIST);
            setCurPage(plugin, AnalysisResultTypeEnum.List);
        }
        plugin.getView().setVisible(true, new String[]{"exportexcel", "btn_display"});

        if(isCheckQueryId){
            Long curQureyId = getPageQueryId(plugin, TABLIST);
            if (query.getId().equals(curQureyId)){
                return;
            }
        }
        setPageQueryId(plugin, TABLIST, query.getId());
        // The list result passes the query through custom parameters on a ListShowParameter, while
        // biData builds a FormShowParameter from the query.
        ListShowParameter lsp = new ListShowParameter();
        FormHelper.createCustomParam(lsp, query);
        lsp.setFormId("emr_query_result2");
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        lsp.getOpenStyle().setTargetKey(RESULTPANELAP);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setCaption(ResManager.loadKDString("查询结果", "EmrModelDataQueryAnalysisPlugin_6", "epm-emr-formplugin", new Object[0]));
        lsp.setParentFormId(plugin.getView().getFormShowParameter().getPageId());

        plugin.getView().showForm(lsp);
    }

    /**
     * Neither switches tabs nor caches a query id. The query is opened in a new main tab using the
     * right-side open style and the app id of this view.
     */
    protected static void qingData(EmrDataQueryAnalysisPlugin plugin, EmrDataQueryParams query){
        DataQueryHelper.check(query);
        DataQueryHelper.getParams(query);

        FormShowParameter fsp = FormHelper.createFormParam(query);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fsp, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());

        fsp.setFormId("emr_dataquery_qing");
        fsp.setCaption(ResManager.loadKDString("数据汇总查询轻分析", "EmrModelDataQueryAnalysisPlugin_26",
                "epm-emr-formplugin", new Object[0]));
        plugin.getView().showForm(fsp);
    }
}
