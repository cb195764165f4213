/*
 * Serves a report-processing form for model-based templates. It supplies cell data types, the
 * template member service, and a tab data provider that loads a saved report's spread or falls
 * back to the template's. It keeps area paging in step with a floating "emr_report_paging" form.
 * afterPaging and updatePagingFloat feed handlePagingFloat, which either opens that form with the
 * serialized page result or sends it a message; receiveMessage takes page requests back and
 * refreshes the matching data area. The page cache holds the multi-area paging result and the page
 * pool, and beforeReportTabSelected saves that paging state per tab and restores it.
 * propertyChanged takes an open-report lock keyed by page id, which forcePushCache releases.
 */
package kd.epm.emr.formplugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.multi.IReportTabModelDataProvider;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.service.FloatMemberDisplayService;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.model.ReportModelTypeEnum;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.template.service.EmrTemplateMemberService;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 通道报表
 */
public class EmrReportProcessPlugin extends AbstractReportProcessPlugin<EmrTemplateInfo> {



    /**
     * Builds a helper for the current model and the given business number, then asks it for the
     * data type of the cell addressed by these dimension members.
     */
    @Override
    protected MemberDataType getCellDataType(Map<String, String> dimMembers, String bizNum){
        return new BizModelMemberServiceHelper(getModelId(), bizNum).getMemberDataType(dimMembers);
    }

    @Override
    public IReportTabModelDataProvider getTabModelDataProvider() {
        return new EmrReportTabModelDataProvider();
    }



    @Override
    public ITemplateMemberService getTemplateMemberService() {
        return EmrTemplateMemberService.getInstance(getModelId());
    }


    /**
     * Acts only on AreaPageResult payloads; any other data returns an empty result with nothing
     * done. With no unsaved changes, it refreshes the data area whose id matches, caches the tab
     * manager and pushes the cache. Otherwise it shows a save warning and calls afterPaging, which
     * re-shows the cached paging state. Any Throwable, Errors included, goes through
     * throwException, and the loading mask is hidden in every case.
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        if (context.getData() instanceof AreaPageResult) {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("报表分页处理中...", "EmrReportProcessPlugin_2", "epm-emr-formplugin", new Object[0])));
                AreaPageResult areaPageResult = (AreaPageResult) context.getData();

                if(!this.isNeedCloseConfirm()) {//不需要保存再刷新
                    List<IDataAreaSetting> dataAreaSettings = getSheetManager().getAreaRanges();
                    // Only the first area with a matching id is refreshed; if none matches,
                    // nothing is refreshed but the cache is still pushed.
                    for (IDataAreaSetting dsa : dataAreaSettings) {
                        if (StringUtils.equals(dsa.getAreaRangeId(), areaPageResult.getAreaId())) {
                            this.refreshSingleDataArea(dsa, areaPageResult);//区域刷新
                            break;
                        }
                    }
                    cacherReportTabManager();
                    forcePushCache();
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("报表数据已发生变化，请保存。", "EmrReportProcessPlugin_1", "epm-emr-formplugin", new Object[0]));
                    afterPaging();
                }
            }catch (Throwable e){
                this.throwException(ResManager.loadKDString("报表分页处理出现异常，请联系运维人员处理。", "EmrReportProcessPlugin_3", "epm-emr-formplugin", new Object[0]), "report paging", e);
            }finally {
                this.getView().hideLoading();
            }
        }
        return new EpbsOperationResult();
    }

    /**
     * Reloads the multi-area result from the page cache, refreshes its area names from the sheet
     * manager and stores it back with a null tab key, then shows or updates the floating bar for
     * the current area.
     */
    @Override
    public void afterPaging() {
        super.afterPaging();

        //区域叠加，刷新
        MultiAreaPageResult multiAreaPageResult = PagingService.getMultiAreaPageResult(getPageCache());
        PagingService.updateAreaName(multiAreaPageResult, getSheetManager());
        PagingService.cacheMultiAreaPageResult(getPageCache(), multiAreaPageResult, null);
        this.handlePagingFloat(multiAreaPageResult.getCurAreaPageResult());
    }

    @Override
    public void handlePagingFloat(AreaPageResult areaPageResult){
        super.handlePagingFloat(areaPageResult);

        // The id is derived from the page cache and the form id, so later calls find the same
        // floating view again.
        String pageId = PagingService.getUniqueKey(getPageCache(), "emr_report_paging");
        // When no bar is open, one is opened only for a non-null result whose isExitPage is true.
        if(this.getView().getView(pageId) == null) {
            if (areaPageResult == null || !areaPageResult.isExitPage()) {
                return;
            }

            FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(this.getView(), "emr_report_paging", ShowType.Floating, null, null, this.getView().getPageId(), null);
            // The page result travels as a serialized string under "area_a_p_s", the key
            // PageingFloatPlugin reads when it is created.
            formShowParameter.setCustomParam("area_a_p_s",  toByteSerialized(areaPageResult));
            formShowParameter.setPageId(pageId);
            formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.TopRight);
            Map<String, String> pagePool = InteractivePageUtil.getPagePool(getPageCache());
            // The id goes into the page pool, and the pool is written back to the cache as JSON so
            // later lookups see the open bar.
            pagePool.put(pageId, "emr_report_paging");//记录分页栏页面ID
            this.getPageCache().put("pagePool", SerializationUtils.toJsonString(pagePool));
            this.getView().showForm(formShowParameter);
        }else{
            // The open bar closes itself unless it receives an AreaPageResult with isExitPage
            // true, so a null or unpaged result here closes it.
            EpbsContext<AreaPageResult> epbsContext = new EpbsContext<>();//协助插件的发送消息服务
            epbsContext.setData(areaPageResult);
            this.sendMessage("emr_report_paging", epbsContext);//发送分页信息，更新分页界面控件
            PagingService.updateCurAreaPageResult(areaPageResult, getPageCache());
        }
    }


    /**
     * Sends an empty context first, which the bar treats as a close request. The current paging
     * result is saved into the outgoing tab's info before the cache is reset; reversing these
     * steps would save a null result. The target tab's saved result is then cached under its key.
     */
    @Override
    public void beforeReportTabSelected(String readyTabKey){
        ReportTabInfo tabInfo = this.getCurrentReportTabInfo();
        String pageId = PagingService.getUniqueKey(getPageCache(), "emr_report_paging");
        IFormView view = this.getView().getView(pageId);
        if (view != null) {
            this.sendMessage("emr_report_paging", new EpbsContext());//空消息，分页栏关闭
        }
        tabInfo.setMultiAreaPageResult(PagingService.getMultiAreaPageResult(getPageCache()));//缓存页签的分页信息
        PagingService.cacheMultiAreaPageResult(getPageCache(), null, null);//重置区域分页缓存
        PagingService.clearPageCacheByReportTabInfo(tabInfo, getPageCache());

        if(StringUtils.isNotEmpty(readyTabKey)){
            ReportTabInfo reportTabInfo = getReportTabInfoManager().searchTab(readyTabKey);
            if(reportTabInfo != null){
                PagingService.cacheMultiAreaPageResult(getPageCache(), reportTabInfo.getMultiAreaPageResult(), readyTabKey);//设置即将选中的区域分页缓存
            }
        }
    }

    @Override
    protected void updatePagingFloat(CellInfo cellInfo) {
        // The bar is shown only when the cell lies in an area that has paging.
        AreaPageResult areaPageResult = PagingService.getPageResultFormCellInfo(cellInfo, getPageCache());
        if (areaPageResult != null && areaPageResult.isExitPage()) {
            this.handlePagingFloat(areaPageResult);
        }
    }


    /**
     * Builds a tab model from the cached template. For REPORT tabs with a non-zero report id, it
     * reads data and spreadjson from the first emr_reportentity row. If spreadjson is still empty
     * because there is no id, no row or an empty column, the template's spread and data are used
     * instead. The last init flag is then false, and true when the report's own spread was used.
     */
    class EmrReportTabModelDataProvider implements  IReportTabModelDataProvider{


        @Override
        public ReportTabModel query4Cache(ReportTabInfo tab, IPageCache cache) {

            ReportTabModel reportTabModel = new ReportTabModel(tab.getTabKey(), cache);

            ITemplateModel template = TemplateCacheHelper.get(getModelId(), getTemplateId());
            //取的是原始的模板的数据

            String spreadSerial=null;
            String spreadJson=null;
            boolean isFromTemplateModel = false;
            if (ReportModelTypeEnum.REPORT == tab.getModelType()) {
                Long reportId = LongUtil.toLong(tab.getReportId());
                if( reportId != 0L) {
                DataSet ds = QueryServiceHelper.queryDataSet("query4Cache", "emr_reportentity", "sheetentry.data data,sheetentry.spreadjson spreadjson", new QFilter[]{new QFilter("id", "=", reportId)}, null);
                // Try-with-resources closes the dataset even when no row is found.
                try (DataSet dataSet = ds) {
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        spreadSerial = row.getString("data");
                        spreadJson= row.getString("spreadjson");
                    }
                }
            }
        }

            if (StringUtils.isEmpty(spreadJson)) {
                spreadJson = template.getTemplateBaseInfo().getSpreadJson();
                spreadSerial = template.getTemplateBaseInfo().getData();
                isFromTemplateModel = true;
            }
            reportTabModel.setTemplateModel(template);
            reportTabModel.initReportTabModel(spreadJson, spreadSerial, null, !isFromTemplateModel);

            return reportTabModel;
        }
    }




    /**
     * Collects page dimensions from the sheet filter view, then, when there is exactly one data
     * area, that area's page and viewpoint dimensions, and keeps the first four numbers in that
     * order. Example: 3 sheet page dims, 2 area page dims and 1 viewpoint dim give 6, and the
     * result is the 3 sheet dims plus the first area page dim. Duplicates are not removed.
     */
    @Override
    public List<String> getDimsForFlexPanelAp(){
        List<String> dims = new ArrayList<>(16);
        FilterView view = getSheetManager().getFilterView();
        List<IDimension> dimensions = new ArrayList<>(16);
        if(view != null) {
            addIDimension(view.getPageDomain(), dimensions);
        }
        if(hasOneDataArea()) {
            FilterView filterView = getSheetManager().getAreaRanges().get(0).getFilterView();
            if (filterView != null) {
                addIDimension(filterView.getPageDomain(), dimensions);
                addIDimension(filterView.getViewPointDomain(), dimensions);
            }
        }

        for(IDimension dimension : dimensions){
            dims.add(dimension.getNumber());
            if(dims.size() == 4)
                break;
        }
        return dims;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only action ids that map to a dimension number are handled. The field named by the
        // action id gets the first selected member's id, and a null or empty selection leaves it
        // unchanged.
        if(StringUtils.isNotEmpty(getDimNumBySign(actionId))){
            MultiF7Result multiF7Result = (MultiF7Result)closedCallBackEvent.getReturnData();
            if(multiF7Result != null && CollectionUtils.isNotEmpty(multiF7Result.getSelectedMemberList())){
                List<EpbsSelectedMember> selectedMembers = multiF7Result.getSelectedMemberList();
                setValue(actionId,  selectedMembers.get(0).getId());
            }
        }
    }



    @Override
    public ReportContext getReportContext(){
        if (ctx == null) {
            ctx = new ReportContext(getModelId(), getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
            Map<String, ReportRecordDimMember> reportRecordDimMems = this.getCurReportRecordDimMems();
            ctx.setMainDimMemMap(reportRecordDimMems);
            ctx.setTemplateInfo(Tuple.create(getTemplateModel().getTemplateBaseInfo().getNumber(), getTemplateId(), getTemplateModel().getTemplateBaseInfo().getGroup()));
            ctx.setSheetName(getTemplateModel().getTemplateBaseInfo().getNameString());
            ctx.setRptSchemeId(getReportSchemeId());
            ctx.setMainDimNum(getMainDimNum());

            DynamicObject record = isFromQuery() ? null : ReportRecordHandler.queryReportRecord(ctx, reportRecordDimMems, "id");
            ctx.setReportId(record == null ? 0L : record.getLong("id"));
            ctx.setDisplayEnum(FloatMemberDisplayService.getFloatMemberDisplayEnum(getPageCache()));
        }
        return ctx;
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The lock is taken before loading. On success, canUnlockOpenReport runs and then
        // forcePushCache releases the lock. On an exception, both are skipped and the error goes
        // through throwException.
        try {
            EmrDLockUtil.lockOpenReport(this.getView().getPageId());
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候...", "AbstractReportProcessPlugin_5", "epm-emr-formplugin", new Object[0])));
            super.propertyChanged(e);
            EmrDLockUtil.canUnlockOpenReport(this.getView().getPageId());
            forcePushCache();
        }catch (Exception ex){
            this.throwException(ResManager.loadKDString("报表加载数据出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_25", "epm-emr-formplugin", new Object[0]), "loadReport:", ex);
        } finally {
            this.getView().hideLoading();
        }
    }


    /**
     * Every cache push, including those from receiveMessage and propertyChanged, ends by releasing
     * the open-report lock for this page.
     */
    @Override
    protected void forcePushCache() {
        super.forcePushCache();
        EmrDLockUtil.unLockOpenReport(this.getView().getPageId());

    }



}
