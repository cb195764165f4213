package kd.epm.emr.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.service.ReportCheckService;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.serviceHelper.MutexServiceHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * Report plugin handling report tab switching, loading and refreshing,
 * and the mutex (edit lock) handling for open reports.
 */
public abstract class AbstractReportProcessPlugin<T extends TemplateInfo>
        extends SpreadBasePlugin
        implements BeforeF7SelectListener, MainPage, ISheetModelSupplier, DynamicPage, EpbsBaseFunction,
        ISupportPageCacheProxy, IReportConstant, AppendReportTab, UploadListener,
        AttachmentMarkListener, HyperLinkClickListener, CellClickListener, IPluginProviderService, IConsumerService,
        IUserMemoryPlugin, HideShowSpreadRowCols {


    protected ReportCacheService cacheService;

    protected ReportTabModel currTabModel;

    protected ITemplateModel<T> templateModel;

    protected ISheetManager sm;

    protected ReportContext ctx;

    protected SpreadEasyInvoker easyInvoker;

    private Map<String, ReportRecordDimMember> reportRecordDimMemberMap;
	
    protected void invokeCellSelect(NotifyEvent e) {
        setReportStatusBar(e);
    }

    protected void setReportStatusBar(NotifyEvent e) {

        CellInfo cellInfo = getSelCellInfo();
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(cellInfo.getRCDimMemberMessage());
        // The report status is shown only for pages not opened from a query.
        if (!isFromQuery()) {
            statusBarModel.setStatus(getCurTabReportStatus().text());
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);

        updatePagingFloat(cellInfo);
    }

    protected void updatePagingFloat(CellInfo cellInfo) {
    }

    public CellInfo getCellInfo(int r, int c) {
        return new CellInfo(r, c, getSheetManager(), getReportContext(), true);
    }

    public CellInfo getSelCellInfo() {

        return getCellInfo(getSelectorStartRow(), getSelectorStartCol());

    }


    public void beforeReportTabSelected(String readyTabKey) {

    }


    public void reportTabSelected(TabSelectEvent evt) {
        long start = System.currentTimeMillis();
        // The open-report lock is held for the whole switch and released in finally. This includes
        // the early return taken for the save confirmation and any exception.
        try {
            //set report lock tag
            lockOrUnLockReport(true);
            String tabKey = evt.getTabKey();
            // With unsaved changes the switch is postponed. The target tab is kept under
            // "tabkey_ready" for the "change_confirm_tabselect" callback.
            if (isNeedCloseConfirm()) {
                //save current tabkey
                getPageCache().put("tabkey_ready", tabKey);
                String content = ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin");
                showConfirm(content, "change_confirm_tabselect");
                return;
            }

            resetMultiControlInfo(getView(), getPageCache(), getPage(getView()));

            beforeReportTabSelected(tabKey);

            getPageCache().put("tabkey_selected", tabKey);
            // The selected cell is stored on the outgoing tab before switchTab changes the current
            // tab.
            if (getCurrentReportTabInfo() != null && getSpreadSelector(null, false) != null) {
                getCurrentReportTabInfo().setSelectCell(getSelectorStartRow(), getSelectorStartCol());
            }

            switchTab(tabKey);

            getReportTabInfoManager().setSelectReportTabInfo(tabKey);

            cacherReportTabManager();
            loadReport();


        } catch (Throwable e) {

            String msg = ResManager.loadKDString("报表页签切换异常，请联系运维人员处理。", "AbstractReportProcessPlugin_23", "epm-emr-formplugin");

            throwException(msg, "reportTabSelected:", e);
        } finally {
            //unlock report
            lockOrUnLockReport(false);
            logUseTime(start, "reportTabSelected");
        }

    }

    public void lockOrUnLockReport(boolean isLock) {
        // Pages opened from a query take no open-report lock, just as they take no mutex.
        if (isFromQuery()) {
            return;
        }
        if (isLock) {
            EmrDLockUtil.lockOpenReport(getView().getPageId());
        } else {
            EmrDLockUtil.unLockOpenReport(getView().getPageId());
        }
    }


    // ------------------------------ 互斥排他 ------------------------------
    protected void mutexControl() {
        if (isFromQuery()) {
            return;
        }
        long start = System.currentTimeMillis();

        requestMutex(getMutexKey());

        logUseTime(start, "mutexControl");
    }


    private void lockSheet(boolean isLock) {
        getEasyInvoker(true).lockSheet(isLock, getTemplateModel().getTemplateBaseInfo().getNameString());
    }

    /**
     * 获取互斥实体
     */
    protected String getMutexEntity() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /*
     * 互斥排他要锁住的key
     */
    public String getMutexKey() {
        // The key is the comma-joined model show number, then the numbers of the record dimension
        // members in the scheme's dimension order, then the template number and formatted version.
        // For example, "M1", members "E1" and "P3", and template message "T1 <version>" give
        // "M1,E1,P3,T1 <version>". A scheme dimension with no member in the record adds nothing.
        List<String> list = new ArrayList<>(16);
        list.add(((ModelBean) getModelCache().getModel()).getShowNumber());
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        // The record members are passed to handleECLogicWithoutBizModel before their numbers are
        // read into the key.
        TranNumberHelper.handleECLogicWithoutBizModel(recordDimMems, getReportContext());
        ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId()).forEach((k, v) -> {
            ReportRecordDimMember member = recordDimMems.get(k);
            if (member != null) {
                list.add(member.getNumber());
            }
        });
        list.add(getTemplateMessage());
        return String.join(",", list);
    }

    /*
     * 获取报表拆分页签的独占锁状态
     */
    protected boolean isMutexLock(String tabKey) {
        if (tabKey == null) {
            tabKey = getCurrentReportTabInfo().getTabKey();
        }
        // The lock state is the presence of "<tabKey>|pageCache_locked" in the page cache,
        // whatever its value. A null tabKey means the current tab, which must then exist.
        return getPageCache().get(String.join("|", tabKey, "pageCache_locked")) != null;
    }

    /*
     * 设置报表拆分页签的独占锁状态
     */
    protected void setMutexLock(String tabKey, boolean val) {
        if (tabKey == null) {
            tabKey = getCurrentReportTabInfo().getTabKey();
        }
        String cacheKey = String.join("|", tabKey, "pageCache_locked");
        if (val) {
            getPageCache().put(cacheKey, "true");
        } else {
            getPageCache().remove(cacheKey);
        }
    }

    private String getTemplateMessage() {
        return String.join(" ",
                getTemplateModel().getTemplateBaseInfo().getNumber(),
                TemplateVersionHelper.formatVersionNumber(getTemplateModel().getTemplateBaseInfo().getVersionNumber()));
    }

    /**
     * 请求互斥的key
     */
    protected boolean requestMutex(String mutexKey) {
        // A request succeeds if the mutex service grants the key or if the key equals the one this
        // page already holds, so reopening the same report does not count as a conflict with
        // itself.
        String oldKey = getLocalMutexKey(); // 旧的互斥key
        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        boolean mutex = MutexServiceHelper.request(mutexKey, getMutexEntity(), opDesc) || mutexKey.equals(oldKey);

        if (!mutex) {
            // The old key is released before the tab is flagged locked, because
            // releaseOldMutexLock does nothing while the current tab carries the locked flag.
            releaseOldMutexLock(oldKey);
            // 锁定
            setMutexLock(null, true);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, getMutexEntity(), opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。",
                        "AbstractReportProcessPlugin_14", "epm-emr-formplugin"),
                        MutexServiceHelper.getUserNameByUserId(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            // 解锁
            setMutexLock(null, false);
            setLocalMutexKey(mutexKey);
            // When the key is unchanged, the lock is kept rather than released and then taken
            // again.
            if (!mutexKey.equals(oldKey)) {
                releaseOldMutexLock(oldKey);
            }
        }
        return mutex;
    }

    protected void releaseOldMutexLock(String key) {
        // A tab flagged locked is view-only and holds no key of its own, so nothing is released
        // for it. The stored local key is cleared only when it is the key just released.
        if (StringUtils.isNotEmpty(key) && !isMutexLock(null)) {
            easyReleaseMutex(key, false);
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey(null);
            }
        }
    }

    public void askForceReleaseMutex() {
        if (isFromQuery()) {
            return;
        }

        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(getMutexKey(), getMutexEntity(), opDesc);

        if (lockInfo != null) {
            // Force unlock is offered only when the current user is the lock holder. The answer
            // comes back through the "forceReleaseMutex" callback.
            if (lockInfo.get("userid") != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                String callId = "forceReleaseMutex";
                String msg = ResManager.loadKDString("请确认是否强制解锁。", "AbstractReportProcessPlugin_15", "epm-emr-formplugin");
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callId, this));
            }
        }


    }

    public void doForceReleaseMutex() {
        String mutexKey = getMutexKey();
        // After a forced release the key is requested again so this page becomes the holder. The
        // sheet is unlocked and the button permissions are rebuilt.
        boolean success = easyReleaseMutex(mutexKey, true);
        if (success) {
            lockSheet(false);
            requestMutex(mutexKey);
            setLocalMutexKey(mutexKey);
            getView().showSuccessNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractReportProcessPlugin_16", "epm-emr-formplugin"));
            // 重新设置按钮权限
            doLockControl(null, false);
            hasPerm(true, false, false);
        }
    }

    public boolean easyReleaseMutex(String id, boolean isForceRelease) {
        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        return isForceRelease ? MutexServiceHelper.forceRelease(id, getMutexEntity(), opDesc) : MutexServiceHelper.release(id, getMutexEntity(), opDesc);
    }

    public void pageRelease(EventObject e) {
        // When the page closes, the keys held for every tab are released.
        releaseAllMutex();
    }

    private void releaseAllMutex() {
        getReportTabInfoManager().getTabs().forEach(tab -> {
            releaseOneMutexByTab(tab);
        });
    }

    protected void releaseOneMutexByTab(ReportTabInfo tabInfo) {
        if (tabInfo != null) {
            boolean isTemplate = getReportPostman().isSortByTemplate();
            String mainDImNum = getMainDimNum();
            String number = null;
            if (isTemplate) {
                ReportRecordDimMember member = tabInfo.getFilterVal(mainDImNum);
                if (member != null)
                    number = member.getNumber();
            } else {
                ITemplateModel<T> template = TemplateCacheHelper.get(getModelId(), LongUtil.toLong(tabInfo.getTemplateId()));
                number = template.getTemplateBaseInfo().getNumber();
            }

            if (isFromQuery()) {
                return;
            }
            String mutexKey = getMutexCacheKey(number);
            String mutexHolders = getMainOrParentView().getPageCache().get(mutexKey);
            // Only a key recorded for this page is released, and only when the tab is not flagged
            // view-only. The cache entry is then removed so the key is not released twice.
            if (StringUtils.isNotEmpty(mutexHolders) && !isMutexLock(tabInfo.getTabKey())) {
                easyReleaseMutex(mutexHolders, false);
                getMainOrParentView().getPageCache().remove(mutexKey);
            }
        }
    }

    // 每页报表存储着当前处于互斥排他状态的key和关闭页面时需要马上解锁的key
    protected String getLocalMutexKey() {
        // The held key is stored per report number in the page cache of the main or parent view.
        // releaseOneMutexByTab looks up the same entry, so both must derive the number the same
        // way.
        return getMainOrParentView().getPageCache().get(getMutexCacheKey(getMutexLockNumber()));
    }

    private String getMutexCacheKey(String number) {
        // The page id is concatenated with no separator. For example, page "p1" and number "T1"
        // give "p1T1pageCache_oldMutexKey".
        return getView().getPageId() + number + "pageCache_oldMutexKey";
    }

    protected IFormView getMainOrParentView() {
        // The main view is preferred and the parent view is the fallback. Mutex keys live in that
        // shared cache so they are not lost with this view's own cache.
        IFormView formView = getView().getMainView();
        if (formView == null) {
            formView = getView().getParentView();
        }
        return formView;
    }

    // Stores the mutex key in the page cache of the main or parent view
    protected void setLocalMutexKey(String mutexKey) {
        String mutexCacheKey = getMutexCacheKey(getMutexLockNumber());
        if (mutexKey == null) {
            getMainOrParentView().getPageCache().remove(mutexCacheKey);
        } else {
            getMainOrParentView().getPageCache().put(mutexCacheKey, mutexKey);
        }
    }

    private String getMutexLockNumber() {
        String number;
        // When tabs are sorted by template, the number comes from the main dimension member of the
        // current record. Otherwise it comes from the template number. This mirrors the branch in
        // releaseOneMutexByTab.
        if (getReportPostman().isSortByTemplate()) {
            number = getCurReportRecordDimMems().get(getMainDimNum()).getNumber();
        } else {
            number = getTemplateModel().getTemplateBaseInfo().getNumber();
        }
        return number;
    }


    // ------------------------------ 互斥排他 ------------------------------

    private void handTriggerBaseTabSelect() {
        //监听主页签选择事件
        registerTabListener("basetabap", null);

        String tabselect = "tabapreport";
        // The previously chosen base tab is restored, defaulting to "tabapreport". click() makes
        // the registered listener handle it.
        Tab tab = (Tab) getControl("basetabap");
        if (StringUtils.isNotEmpty(getPageCache().get("basetabap_select"))) {
            tabselect = getPageCache().get("basetabap_select");
        }
        tab.selectTab(tabselect);
        tab.activeTab(tabselect);
        tab.click();
    }


    protected void switchTab(String targetTabKey) {
        // The outgoing tab's model is cached while it is still the selected tab, because
        // cacheCurrentTabModel reads getCurrentReportTabInfo.
        cacheCurrentTabModel();
        getReportTabInfoManager().setSelectReportTabInfo(targetTabKey);
        initCurrentTabModel(targetTabKey);
        // Cached fields and the page-cached template model are dropped so the getters rebuild them
        // for the new tab.
        resetModel2Null();
        cacherReportTabManager();
    }


    protected void resetModel2Null() {
        this.templateModel = null;
        this.sm = null;
        this.ctx = null;
        this.reportRecordDimMemberMap = null;
        getPageCache().remove("MULTISHEET_TEMPLATE_MODEL");
    }

    protected void initCurrentTabModel(String tabKey) {
        ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
        this.currTabModel = cacheService.getReportTabModel(tab);
        this.currTabModel.reInitSheetManager();
    }

    protected ReportTabModel getCurrentTabModel() {
        // The model is built lazily from the current tab info, and the page cache is reattached on
        // every call.
        if (this.currTabModel == null) {
            this.currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
        }
        this.currTabModel.setPageCache(getPageCache());
        return this.currTabModel;
    }

    public ReportTabInfo getCurrentReportTabInfo() {

        return getReportTabInfoManager().getCurrSelectReportTabInfo();

    }

    protected void cacheCurrentTabModel() {
        // Nothing is cached before any tab model has been built, or when there is no current tab
        // or sheet manager.
        if (this.currTabModel == null) {
            return;
        }
        if (getCurrentReportTabInfo() == null || getSheetManager() == null) {
            return;
        }

        getCurrentTabModel().setSheetManager(getSheetManager());
        getCurrentTabModel().setTemplateModel(getTemplateModel());

        cacheService.cacheReportTabModel(getCurrentTabModel());

    }


    protected void loadReport() {

        long start = System.currentTimeMillis();

        try {
            // Clearing ctx forces the report context to be rebuilt for the tab now selected.
            ctx = null;
            ReportUserMemoryService.initUserMemory(this::initUserMemoryBean, getPageCache(), "template", getTemplateId(), getPageSource());
            initPageViewPanel();
            setReportSpreadJson();
            mutexControl();
            handTriggerBaseTabSelect();
            refreshReport();
            getChkPluginService().showChkSplitContainer(false);
            // This waits for the futures queued by refreshReport. The finally block clears them so
            // a failed load does not leave them for the next one.
            getReportMultiThreadService().execute4Wait();
            if (PageSourceEnum.isSupportUserMemory(getPageSource())) {
                ReportUserMemoryService.saveDimUserMemoryAfterLoadReport(this.getReportAreaDimInfos(), this::getUserMemoryBean, getPageCache(), getLinkKey4DimMem());
            }
        } catch (Throwable ex) {

            String msg = ResManager.loadKDString("报表加载数据出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_25", "epm-emr-formplugin");
            throwException(msg, "loadReport:", ex);

        } finally {
            getReportMultiThreadService().getFutureList().clear();
            getView().hideLoading();
            logUseTime(start, "loadReport");
        }
    }

    protected void setReportSpreadJson() {
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getSpreadJson());
        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getTemplateModel().getTemplateBaseInfo().getNameString());
        setSpreadCommonStyle();
    }

    /**
     * 刷新报表
     */
    protected void refreshReport() {
        long start = System.currentTimeMillis();
        // Nothing is refreshed until every page dimension has a member and a report context
        // exists.
        if (isNotCompletePageDimMember() || getReportContext() == null) {
            return;
        }

        ReportCheckService reportCheckService = new ReportCheckService(getPageCache(), getReportContext());
        reportCheckService.checkBeforeOpenReport(this.getSheetManager(), this.isFromQuery());

        this.easyInvoker = getEasyInvoker(true);

        //先进行逻辑刷新，再标识特殊格式

        long time = System.currentTimeMillis();

        if (getSheetManager().hasFloatAreaRange()) {
            SequenceSettingHelper.markSeqAreaCells(getSheetManager(), false, this.easyInvoker);
            this.easyInvoker.startToInvoke();
            logUseTime(time, "refreshReport after markSeqAreaCells");
        }

        time = System.currentTimeMillis();
        // Enum values are initialised before members are loaded. The second pass below marks
        // special formats after refresh.
        loadEnumStyleCellForReport(null, false, false);//load成员前，初始化枚举取值
        time = logUseTime(time, "refreshReport after loadEnumStyleCellForReport");

        getSheetManager().transFilterDimMem(DCLogicHelper.getDimsByDimTypes(getModelId(), new DimTypeEnum[]{
                DimTypeEnum.Year, DimTypeEnum.Period
        }), getReportContext());

        getReportFormulaCalculator().doCalculate(false);
        // 浮动表逻辑处理
        getFloatService(true).autoFloat();

        time = logUseTime(time, "refreshReport after autoFloat");

        getRefreshService(true).reflesh(getSheetManager(), null, getReportContext());
        getRefreshService(false).clearMDAutoFloatVal(getSheetManager(), getPageCache());

        this.cacherReportTabManager();

        //处理公式或刷新带来的消息，比如成员权限过滤提示
        if (CollectionUtils.isNotEmpty(getReportContext().getMessages())) {
            for (String message : getReportContext().getMessages()) {
                getView().showTipNotification(message);
            }
            getReportContext().getMessages().clear();
        }

        getFloatService(true).clearNoDataRowOrColsForFloat();
        time = logUseTime(time, "refreshReport after refresh");

        //处理表间取数和数据分组
        this.easyInvoker = getEasyInvoker(true);

        ExcelFormulaHandleService excelFormulaHandleService = new ExcelFormulaHandleService(this.getSheetManager(), this.easyInvoker);
        excelFormulaHandleService.handleFormulaLogic(true);

        getUnitConversionService(this.easyInvoker).doAmountUnitConversion(getPageCache());
        getFloatMemberDisplayService().changeBtnDisplay(getView());
        time = logUseTime(time, "refreshReport after doAmountUnitConversion");

        FloatLogicHelper.updateValByDataArea(this.getSheetManager(), null, this.easyInvoker);
        this.easyInvoker.startToInvoke();
        time = logUseTime(time, "refreshReport after updateValue");
        // Values written by the load itself do not count as user changes.
        setModified(false);

        //刷新后标识特殊格式
        loadEnumStyleCellForReport(null, true, false);
        time = logUseTime(time, "refreshReport after loadEnumStyleCellForReport");

        cacheSheetManager();

        //浮动表设置点击事件
        setFloatF7Cell();
        time = logUseTime(time, "refreshReport after setFloatF7Cell");

        MarkSpecialCellHelper.dealSpecialCells(getView(), getSpreadKey(), getSheetManager(), true, false);

        logUseTime(time, "refreshReport after dealSpecialCells");

        // Lock control, permissions and paging run as queued futures that loadReport waits for.
        getReportMultiThreadService().addFuture(() -> {

            long time3 = System.currentTimeMillis();
            doLockControl(null, false);
            hasPerm(true, false, false);

            cacheSheetManager();
            logUseTime(time3, "refreshReport after lock");
            return true;
        });

        getReportMultiThreadService().addFuture(() -> {

            long time3 = System.currentTimeMillis();

            afterPaging();

            logUseTime(time3, "refreshReport after afterPaging");
            return true;
        });

        logUseTime(start, "refreshReport");
    }


    public void afterPaging() {

    }

    public void handlePagingFloat(AreaPageResult areaPageResult) {
    }



}
