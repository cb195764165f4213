/*
 * Builds, caches and shows the tab pages of a workbench home view for one catalog. initPage reads
 * the catalog's display types and calls one factory per type; each factory returns a
 * WorkbenchTabPageInfo that describes a form to open inside the "tabhome" tab control, or null
 * when the user lacks access. Before the new pages are shown, the old tabs are closed and the new
 * list is stored in the page cache under "tabPageList" through getTabPages and setTabPages. Every
 * opened form carries a close callback whose action id starts with WBCLOSECALLBACK, so
 * closedCallBack can close the whole home view when one of those forms closes.
 */
package kd.epm.emr.formplugin.workbench.home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.fidm.FIDMModelHelper;
import kd.epm.emr.business.fidm.dto.FIDMMyReportListInput;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchHomePlugin;
import kd.epm.emr.formplugin.workbench.home.dto.WorkbenchTabPageInfo;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Holds only static methods; each one takes the home plugin, which supplies the view, page cache,
 * model id and serialization.
 */
public class HomeTabPageAreaHelper {

    /**
     * Key of the tab control that hosts every page; each factory also uses it as the open-style
     * target so forms land inside this control.
     */
    protected static final String TABHOME = "tabhome";
    /**
     * Prefix of every close-callback action id set here; the form id is appended, and
     * closedCallBack matches on the prefix alone.
     */
    protected static final String WBCLOSECALLBACK = "WBCLOSECALLBACK_";

    /**
     * Permission item id used by the report query check in initPage and by the model-permission
     * lookups in the factories.
     */
    protected static final String QUERY_PERMITEMID = "47150e89000000ac";
    protected static final String BASEDATA_EXPORT_PERMITEMID = "4AT346GDF2U2";//基础数据导出报表

    /**
     * Looks up the tabhome control and attaches a batch-close listener and a select listener to
     * it.
     */
    public static void initialize(EMRWorkbenchHomePlugin plugin) {
        Tab tab = plugin.getView().getControl(TABHOME);
        tab.addTabBatchCloseListener(evt ->
        {

        });
        tab.addTabSelectListener(evt -> {

        });
    }

    public static void registerListener(EMRWorkbenchHomePlugin plugin) {

    }

    /**
     * A null action id, or one without the prefix, is ignored here. An id such as
     * "WBCLOSECALLBACK_emr_report_list" closes the home view itself, not just the tab.
     */
    public static void closedCallBack(EMRWorkbenchHomePlugin plugin, ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.startsWith(WBCLOSECALLBACK)) {
            plugin.getView().close();
        }
    }

    /**
     * The order of the display types decides the tab order, and the first page built becomes the
     * active tab.
     */
    public static void initPage(EMRWorkbenchHomePlugin plugin, Long catelogId) {
        List<WorkbenchTabPageInfo> pageInfoList = new ArrayList<>(5);

        // Default display types, kept when catelogId does not resolve to a catalog.
        List<WorkbenchCatalogDisplayTypeEnum> catalogDisplayTypeEnums = WorkbenchCategoryHelper.getDisplayType(null);
        WorkbenchCatelogDto catelogDto = WorkbenchCategoryHelper.getModel(catelogId, false);
        if (catelogDto != null) {
            catalogDisplayTypeEnums = WorkbenchCategoryHelper.getDisplayType(catelogDto.getDisplayType());
        }

        // A null factory result means no tab for that type. REPORTQUERY is tried only when
        // hasTargetPerm passes for emr_template_query. The FIDMREPORT page is always built, but it
        // is added only when the plugin's model id is an FIDM model.
        for (WorkbenchCatalogDisplayTypeEnum typeEnum : catalogDisplayTypeEnums) {
            if (typeEnum == WorkbenchCatalogDisplayTypeEnum.REPORTEDIT) {
                WorkbenchTabPageInfo workbenchTabPageInfo = createWorkbenchTabPageInfoByReportEdit(plugin, catelogDto);
                if (workbenchTabPageInfo != null)
                    pageInfoList.add(workbenchTabPageInfo);
            } else if (typeEnum == WorkbenchCatalogDisplayTypeEnum.STATICFILE) {
                WorkbenchTabPageInfo workbenchTabPageInfo = createWorkbenchTabPageInfoByStaticFile(plugin, catelogDto);
                if (workbenchTabPageInfo != null)
                    pageInfoList.add(workbenchTabPageInfo);
            } else if (typeEnum == WorkbenchCatalogDisplayTypeEnum.QUERYSCHEME) {
                WorkbenchTabPageInfo workbenchTabPageInfo = createWorkbenchTabPageInfoByQueryScheme(plugin, catelogDto);
                if (workbenchTabPageInfo != null)
                    pageInfoList.add(workbenchTabPageInfo);
            } else if (typeEnum == WorkbenchCatalogDisplayTypeEnum.REPORTQUERY && hasTargetPerm(plugin, "emr_template_query", QUERY_PERMITEMID)) {
                WorkbenchTabPageInfo workbenchTabPageInfo = createWorkbenchTabPageInfoByReportQuery(plugin, catelogDto);
                if (workbenchTabPageInfo != null)
                    pageInfoList.add(workbenchTabPageInfo);
            } else if (typeEnum == WorkbenchCatalogDisplayTypeEnum.FIDMREPORT) {
                WorkbenchTabPageInfo workbenchTabPageInfo = createWorkbenchTabPageInfoByFIDMReport(plugin, catelogDto);
                if (workbenchTabPageInfo != null && FIDMModelHelper.isInFIDMModelId(plugin.getModelId()))
                    pageInfoList.add(workbenchTabPageInfo);
            }
        }

        // Closes every tab the control currently holds, whatever opened it.
        Tab tab = plugin.getView().getControl(TABHOME);
        List<String> tabKeys = tab.getItems().stream().map(m -> m.getKey()).collect(Collectors.toList());
        if (tabKeys.size() > 0) {
            tab.batchCloseTabs(tabKeys);
        }

        // Then closes the tab keys recorded in the page cache by the previous initPage call.
        List<WorkbenchTabPageInfo> lasts = getTabPages(plugin);
        if (lasts.size() > 0) {
            tab.batchCloseTabs(lasts.stream().map(m -> m.getTabKey()).collect(Collectors.toList()));
        }

        // Stores the new list before the forms are shown; an empty list removes the cache entry
        // instead.
        setTabPages(plugin, pageInfoList);

        // Each form opens as a new tab page targeted at TABHOME, in list order, with its page id
        // equal to its tab key.
        for (WorkbenchTabPageInfo tabPageInfo : pageInfoList) {
            showTabView(plugin, tabPageInfo);
        }

        // With no pages built, no tab is activated and the control stays empty.
        if (pageInfoList.size() > 0) {
            tab.activeTab(pageInfoList.get(0).getTabKey());
        }
    }

    private static void showTabView(EMRWorkbenchHomePlugin plugin, WorkbenchTabPageInfo tabPageInfo) {
        plugin.getView().showForm(tabPageInfo.getFormShowParameter());
    }

    /**
     * Returns a new empty list when the cache entry is missing or empty; otherwise the stored
     * bytes string is deserialized through the plugin.
     */
    protected static List<WorkbenchTabPageInfo> getTabPages(EMRWorkbenchHomePlugin plugin) {
        String data = plugin.getPageCache().get("tabPageList");
        if (StringUtils.isEmpty(data)) {
            return new ArrayList<>(1);
        }
        return plugin.deSerializedBytes(data);
    }

    /**
     * Null and empty lists both remove the key, so a later getTabPages returns an empty list in
     * either case.
     */
    protected static void setTabPages(EMRWorkbenchHomePlugin plugin, List<WorkbenchTabPageInfo> list) {
        if (list == null || list.size() == 0) {
            plugin.getPageCache().remove("tabPageList");
        } else {
            plugin.getPageCache().put("tabPageList", plugin.toByteSerialized(list));
        }
    }


    /**
     * Report edit page: a list form over the emr_reportlistentity bill. The tab key is the form id
     * plus 10 random alphanumerics, for example "emr_report_list" followed by 10 such characters,
     * so repeated initPage calls get distinct keys. Returns null when the catalog's model is not
     * among the models the user may access for this form.
     */
    private static WorkbenchTabPageInfo createWorkbenchTabPageInfoByReportEdit(EMRWorkbenchHomePlugin plugin, WorkbenchCatelogDto workbenchCatelogDto) {
        String tabName = WorkbenchCatalogDisplayTypeEnum.REPORTEDIT.getName();
        String formId = "emr_report_list";
        String tabKey = formId + RandomStringUtils.randomAlphanumeric(10);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setTargetKey(TABHOME);
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);      // 在新标签页打开
        listShowParameter.setPageId(tabKey);
        // Links the new page to the home view's page as its parent.
        listShowParameter.setParentFormId(plugin.getView().getFormShowParameter().getPageId());
        listShowParameter.setBillFormId("emr_reportlistentity");  // 对整个实体对象进行操作，而不是针对列表呈现的数据
        listShowParameter.setFormId(formId);
        listShowParameter.setCaption(tabName);  // 标题
        // Passes the catalog id on to the opened form.
        listShowParameter.setCustomParam("workbenchCatelogId", workbenchCatelogDto.getId());
        listShowParameter.setHasRight(true);  // 设置是否有权限操作。
        // Action id becomes "WBCLOSECALLBACK_emr_report_list", which closedCallBack recognises by
        // its prefix.
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, WBCLOSECALLBACK + formId));
        // Model ids the user holds QUERY_PERMITEMID for on this form in the EMR app; the show
        // parameter above is discarded if the check fails.
        Collection<Long> modelIds = ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, formId, QUERY_PERMITEMID);
        if (!modelIds.contains(workbenchCatelogDto.getModelId()))
            return null;
        WorkbenchTabPageInfo workbenchTabPageInfo = new WorkbenchTabPageInfo();
        workbenchTabPageInfo.setId(formId);
        workbenchTabPageInfo.setTabName(tabName);
        workbenchTabPageInfo.setTabKey(tabKey);
        workbenchTabPageInfo.setFormShowParameter(listShowParameter);
        return workbenchTabPageInfo;
    }

    /**
     * Document page: same steps as the report edit page, but with a plain FormShowParameter and
     * form emr_doc_manage, and it is gated by the same model-permission check.
     */
    private static WorkbenchTabPageInfo createWorkbenchTabPageInfoByStaticFile(EMRWorkbenchHomePlugin plugin, WorkbenchCatelogDto workbenchCatelogDto) {
        String tabName = WorkbenchCatalogDisplayTypeEnum.STATICFILE.getName();
        String formId = "emr_doc_manage";
        String tabKey = formId + RandomStringUtils.randomAlphanumeric(10);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(tabKey);
        formShowParameter.setParentFormId(plugin.getView().getFormShowParameter().getPageId());
        formShowParameter.getOpenStyle().setTargetKey(TABHOME);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);  // 在新标签页打开
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(tabName);
        formShowParameter.setCustomParam("workbenchCatelogId", workbenchCatelogDto.getId());
        formShowParameter.setHasRight(true);  //设置是否有权限操作。
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, WBCLOSECALLBACK + formId));
        // Permission is looked up for emr_doc_manage, so access to this tab is decided separately
        // from the other forms.
        Collection<Long> modelIds = ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, formId, QUERY_PERMITEMID);
        if (!modelIds.contains(workbenchCatelogDto.getModelId()))
            return null;
        WorkbenchTabPageInfo workbenchTabPageInfo = new WorkbenchTabPageInfo();
        workbenchTabPageInfo.setId(formId);
        workbenchTabPageInfo.setTabName(tabName);
        workbenchTabPageInfo.setTabKey(tabKey);
        workbenchTabPageInfo.setFormShowParameter(formShowParameter);
        return workbenchTabPageInfo;
    }

    /**
     * Query scheme page: same build-then-check pattern, using form emr_workbench_queryscheme.
     */
    private static WorkbenchTabPageInfo createWorkbenchTabPageInfoByQueryScheme(EMRWorkbenchHomePlugin plugin, WorkbenchCatelogDto workbenchCatelogDto) {
        String tabName = WorkbenchCatalogDisplayTypeEnum.QUERYSCHEME.getName();
        String formId = "emr_workbench_queryscheme";
        String tabKey = formId + RandomStringUtils.randomAlphanumeric(10);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(tabKey);
        formShowParameter.setParentFormId(plugin.getView().getFormShowParameter().getPageId());
        formShowParameter.getOpenStyle().setTargetKey(TABHOME);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);  // 在新标签页打开
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(tabName);
        formShowParameter.setCustomParam("workbenchCatelogId", workbenchCatelogDto.getId());
        formShowParameter.setHasRight(true);  //设置是否有权限操作。
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, WBCLOSECALLBACK + formId));
        Collection<Long> modelIds = ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, formId, QUERY_PERMITEMID);
        if (!modelIds.contains(workbenchCatelogDto.getModelId()))
            return null;
        WorkbenchTabPageInfo workbenchTabPageInfo = new WorkbenchTabPageInfo();
        workbenchTabPageInfo.setId(formId);
        workbenchTabPageInfo.setTabName(tabName);
        workbenchTabPageInfo.setTabKey(tabKey);
        workbenchTabPageInfo.setFormShowParameter(formShowParameter);
        return workbenchTabPageInfo;
    }

    /**
     * Report query page: same pattern, using form emr_workbench_reportlist. Reaching it also
     * requires the hasTargetPerm check in initPage.
     */
    private static WorkbenchTabPageInfo createWorkbenchTabPageInfoByReportQuery(EMRWorkbenchHomePlugin plugin, WorkbenchCatelogDto workbenchCatelogDto) {
        String tabName = WorkbenchCatalogDisplayTypeEnum.REPORTQUERY.getName();
        String formId = "emr_workbench_reportlist";
        String tabKey = formId + RandomStringUtils.randomAlphanumeric(10);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(tabKey);
        formShowParameter.setParentFormId(plugin.getView().getFormShowParameter().getPageId());
        formShowParameter.getOpenStyle().setTargetKey(TABHOME);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);  // 在新标签页打开
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(tabName);
        formShowParameter.setCustomParam("workbenchCatelogId", workbenchCatelogDto.getId());
        formShowParameter.setHasRight(true);  //设置是否有权限操作。
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, WBCLOSECALLBACK + formId));
        Collection<Long> modelIds = ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, formId, QUERY_PERMITEMID);
        if (!modelIds.contains(workbenchCatelogDto.getModelId()))
            return null;
        WorkbenchTabPageInfo workbenchTabPageInfo = new WorkbenchTabPageInfo();
        workbenchTabPageInfo.setId(formId);
        workbenchTabPageInfo.setTabName(tabName);
        workbenchTabPageInfo.setTabKey(tabKey);
        workbenchTabPageInfo.setFormShowParameter(formShowParameter);
        return workbenchTabPageInfo;
    }

    /**
     * FIDM report page: makes no model-permission check here and accepts a null catalog. The gate
     * on the FIDM model lives in initPage.
     */
    private static WorkbenchTabPageInfo createWorkbenchTabPageInfoByFIDMReport(EMRWorkbenchHomePlugin plugin, WorkbenchCatelogDto workbenchCatelogDto) {
        String tabName = WorkbenchCatalogDisplayTypeEnum.FIDMREPORT.getName();
        String formId = "fidm_myreportlist";


        // Collects the ids of the catalog's related reports, keeping only those
        // LongUtil.isvalidLong accepts. If the catalog is null or has no relations, the list stays
        // empty.
        List<Long> limitTemplateIds = new ArrayList<>(16);
        if (workbenchCatelogDto != null && CollectionUtils.isNotEmpty(workbenchCatelogDto.getFidmReportRelationList())) {
            for (WorkbenchCatelogReportRelation fidmReport : workbenchCatelogDto.getFidmReportRelationList()) {
                if (LongUtil.isvalidLong(fidmReport.getId()))
                    limitTemplateIds.add(fidmReport.getId());
            }
        }

        // Input for the FIDM report list, carrying the plugin's model id and the collected report
        // ids.
        FIDMMyReportListInput input = new FIDMMyReportListInput(plugin.getModelId(), null, limitTemplateIds, true);

        String tabKey = formId + RandomStringUtils.randomAlphanumeric(10);
        // FormHelper builds the parameter from the input; the settings below then override its
        // page id, target, caption and callback. Unlike the other pages, no workbenchCatelogId
        // custom parameter is set.
        FormShowParameter formShowParameter = FormHelper.createFormParam(input);
        formShowParameter.setPageId(tabKey);
        formShowParameter.setParentFormId(plugin.getView().getFormShowParameter().getPageId());
        formShowParameter.getOpenStyle().setTargetKey(TABHOME);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);  // 在新标签页打开
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(tabName);
        formShowParameter.setHasRight(true);  //设置是否有权限操作。
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, WBCLOSECALLBACK + formId));
        WorkbenchTabPageInfo workbenchTabPageInfo = new WorkbenchTabPageInfo();
        workbenchTabPageInfo.setId(formId);
        workbenchTabPageInfo.setTabName(tabName);
        workbenchTabPageInfo.setTabKey(tabKey);
        workbenchTabPageInfo.setFormShowParameter(formShowParameter);
        return workbenchTabPageInfo;
    }

    /**
     * Resolves the app's primary id from the current view, then checks the given form and
     * permission item against the plugin's model.
     */
    public static boolean hasTargetPerm(EMRWorkbenchHomePlugin plugin, String targetForm, String PERMITEMID) {
        String appPkId = AppUtils.getAppPkId(plugin.getView());
        return ModelPermHelper.checkPermission(plugin.getModelId(), appPkId, targetForm, PERMITEMID);
    }
}
