package kd.epm.emr.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabManager;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.postman.TemplateReportPostman;
import kd.epm.emr.business.report.rightClick.RightClickMenuHelper;
import kd.epm.emr.business.report.service.AmountUnitConversionService;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.ReportCellInfoService;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.SpreadJsonHelper;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IPageCacheProxy;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin
        implements BeforeF7SelectListener, MainPage, ISheetModelSupplier, DynamicPage, EpbsBaseFunction,
        ISupportPageCacheProxy, IReportConstant, AppendReportTab, UploadListener, AttachmentMarkListener,
        HyperLinkClickListener, CellClickListener, IPluginProviderService, IConsumerService, IUserMemoryPlugin,
		HideShowSpreadRowCols {
	
	protected ReportCacheService cacheService;
	
	private boolean isReportModified = false;

	private IPageCacheProxy.PageCacheProxy proxy;

	protected void beforeDestroy() {
		//销毁页面时，先缓存当前的模型
		if(isCacheSpreadModel){
			// The flag is reset whether or not the model was cached.
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel=false;
	}
	public boolean isOpenPageCacheProxy() {
		return true;
	}
	private boolean isCacheSpreadModel=false;
	@Override
	public void destory() {
	    // 反写
	    if (isOpenPageCacheProxy()) {
		    // Pending proxy writes are pushed before the original page cache is put back.
		    // Otherwise they would be lost when the proxy is dropped.
		    if (proxy != null) {
				forcePushCache();
				getView().addService(IPageCache.class, proxy.getOriginalPageCache());
			}
		}
		super.destory();
    }

	@Override
	public void rowColOperationCheck(NotifyEvent notifyEvent) {
		try {
			TemplateAreaManagerHelper.rowColOperationCheck(notifyEvent, getSheetManager(), true);
		} catch (Exception e) {
			notifyEvent.setCancel(true);
			getView().showTipNotification(e.getMessage());
		} finally {
			// The catch has already set cancel on failure, so cells are remarked only when the
			// check passed and nothing else cancelled the event.
			if (!notifyEvent.isCancel()) {
				AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
				info.setRev(true);
				markSpecialCells( info,false);
			}
		}
	}

	@Override
	public void markSpecialCells(AskExcuteInfo askExcuteInfo, boolean isMark) {
		FloatLogicHelper.markSpecialCells(getSheetManager(), getEasyInvoker(true), askExcuteInfo,isMark);
		ReportEnumCellService.markEnumStyleCellForReport(getReportContext(), askExcuteInfo, getEasyInvoker(true), getSheetManager(), isMark);
	}

	@Override
	public void adjustMultiAreaSetting(AskExcuteInfo askExcuteInfo) {
		// The active area is taken before the adjustment and reapplied after it. With no active
		// area nothing is restored.
		IDataAreaSetting dsa = getActiveDataAreaSetting();
		TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), getSheetManager(), askExcuteInfo,true);
		if (dsa != null) {
			setActiveArea(dsa.getAreaRange());
		}
	}

	@Override
	public void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
		super.updateRowAndCol2View(view, spreadKey, excuteinfo);
		markSpecialCells(excuteinfo,true);
		//更新数据区域切换框
		loadDataAreaComboItems(getSheetManager().getAreaRanges(), getActiveArea(), true);
		// Auto-float row or column changes skip the paging refresh.
		if (!excuteinfo.isAutoFloat()) {
			afterPaging();
		}
		setModified(true);
	}

	/**
	 * 在页面上显示当前的表单模型
	 */
	public void reportDataSave() {
		TemplateModelJSONUtil.showSheetManager(getView(),getSheetManager());
	}
	
	protected boolean isModified() {
		return this.isReportModified;
	}
	
	/**
	 * This reads the page cache flag, while isModified reads the instance field.
	 */
	public boolean isReportModified() {
		return isTrueFlagInCache("is_modify");
	}
	
	/**
	 * Only a false-to-true change or any reset to false writes the flag. Once the report is marked
	 * modified, further setModified(true) calls leave the "is_modify" cache entry untouched.
	 */
	protected void setModified(boolean isModified) {
		if (!isModified || !this.isReportModified) {
			this.isReportModified = isModified;
			cacheTrueOrFalseFlag("is_modify", isModified);
		}
	}
	
	public abstract ReportContext getReportContext();

	/**
	 * 接收报表关联服务类发送的发送模板消息，并处理相关请求
	 * @param pm 当前服务的报表页签模型
	 */
	@Override
	public void appendReportTab(AbstractReportPostman pm) {
		Map<Object, DynamicObject> nameMap = collectSortNameByIds(pm);
		List<String> newTabSelKey = new ArrayList<>(16);
		pm.getPairs().forEach(e -> {
			// Every sort key from the postman must have an entry in nameMap, or getString is
			// called on null.
			ReportTabInfo tabInfo = new ReportTabInfo(pm.getTabKey(e), nameMap.get(pm.querySortPrimaryPK(e))
					.getString("name"), e.p2, pm.getTemplatePK(e), getLoadReportModelType());
			pm.fillMainEntityToReportTabInfo(tabInfo, e);
			String tabKey = getReportTabInfoManager().addReportTab(tabInfo);
			// An empty key from the manager falls back to the tab's own key. Only in that case is
			// the template's main dimension recorded for a template postman.
			if (StringUtils.isEmpty(tabKey)) {
				tabKey = tabInfo.getTabKey();
				if (pm instanceof TemplateReportPostman) {
					getReportPostman().addTemplateToMainDimMap(e.p1, ((TemplateReportPostman) pm).getMainDimNum(e.p1));
				}
			}
			// Only the first pair's key is kept as the tab to activate.
			if (CollectionUtils.isEmpty(newTabSelKey)) {
				newTabSelKey.add(tabKey);
			}
		});
		if (pm instanceof TemplateReportPostman) {
			updateAbstractReportPostman(getReportPostman());
		}
		// A selected template that already has a tab overrides the first added tab as the one to
		// activate.
		if (pm.getSelectTemplateId() != null) {
			ReportTabInfo reportTabInfo = getReportTabInfoManager().searchTabByTemplateId(pm.getSelectTemplateId());
			if (reportTabInfo != null) {
				newTabSelKey.clear();
				newTabSelKey.add(reportTabInfo.getTabKey());
			}
		}
		cacherReportTabManager();
		if (CollectionUtils.isNotEmpty(newTabSelKey)) {
			contructReportTab();
			Tab reporttab = this.getControl("reporttab");
			reporttab.activeTab(newTabSelKey.get(0));
		}
		// With exactly one tab, it is marked selected and its model cached, then the manager is
		// cached again to keep the selection.
		if (getReportTabInfoManager().getTabCount() == 1) {
			getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
			cacheCurrentTabModel();
			cacherReportTabManager();
		}
		forcePushCache();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
        if(getCurrentReportTabInfo() != null && isNeedCloseConfirm()) {
        	showMessageBeforeClose(e);
        }
        String listPageID = (String) getFormCustomParam("listPageID");
        boolean needRefresh = StringUtils.isNotEmpty(listPageID) 
        		&& isTrueFlagInCache("refresh_list");
        // The parent page id is set even when no list page id was passed.
        getView().getFormShowParameter().setParentPageId(listPageID);
        if (needRefresh) {
        	Map<Long, Map<String, Object>> refreshRecords = new HashMap<>(16);
        	getReportTabInfoManager().iterator().forEachRemaining(tab -> {
        		// Only tabs whose list record changed are returned, keyed by record id. Nothing is
        		// sent when none changed.
        		if (tab.isModifiedReportListRecord()) {
        			refreshRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
        		}
        	});
        	if (!refreshRecords.isEmpty()) {
        		getView().returnDataToParent(refreshRecords);
        	}
    		// The refresh flag is removed only when a refresh was due.
    		getPageCache().remove("refresh_list");
        }
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		    case "change_confirm_close":
		    case "change_confirm_close_tab":
		    case "change_confirm_refresh":
		    case "before_ChangeMember_confirm":
		    case "change_confirm_tabselect":
		    case "labapplyfilter":
		    case "labcancelfilter":
		    	dealChangeConfirmCallBack(e);
				break;
		    case "btn_allclean":
		    	doAllClean(e);
				break;
		    case "forceReleaseMutex":
		    	if (MessageBoxResult.Yes == e.getResult()) {
		    		doForceReleaseMutex();
		    	}
		    	break;
		    default:
		    	break;
		}
	}
	
	public void doAllClean(MessageBoxClosedEvent e) {
		if (MessageBoxResult.Yes == e.getResult()) {
		    // The transaction covers only deleting the report record. Any failure marks it for
		    // rollback before the error is raised, so the record is not left half-deleted.
		    try (TXHandle tx = TX.required("btn_allclean")) {
		    	try {
		    		DynamicObject record = queryReportRecord(getCurReportRecordDimMems(), "id");
		    		if (record != null) {
		    			// Returning false here leaves the whole method: data cleaning, reload,
		    			// status update and the success message are all skipped.
		    			if (!beforeDelReport(record)) {
		    				return;
		    			}
		    			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("emr_reportentity"),
		    					new Object[] { record.getLong("id") });
		    			ReportThreadCache.removeReportRecordCache();
		    		}
		    	} catch (Throwable t) {
		    		tx.markRollback();
		    		throwException(ResManager.loadKDString("报表执行整表清除出现异常，请联系运维人员处理。",
		    				"AbstractReportProcessPlugin_29", "epm-emr-formplugin", new Object[] {}), "doAllClean:", t);
		    	}
			}
            // The data is cleaned and saved before the template is reloaded, so the reloaded sheet
            // shows the cleared values. The list record is then reset to the unweaved status with
            // id 0.
            getDataHandlerService(true).cleanData(getSheetManager(), getReportContext());
            saveOlapData(true);
            loadTemplateSpread();
            setRefreshListFlag();
            updateReportListInfo(0L, ReportStatusEnum.UNWEAVE);
            
            getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "AbstractReportProcessPlugin_10", "epm-emr-formplugin", new Object[]{}));
            writeLog(new OperationTypeInfo("btn_allclean", new MultiLangEnumBridge("整表清除",  "AbstractReportProcessPlugin_13", "epm-emr-formplugin")), true);
		}
	}
	
	/**
	 * 在执行整表清除之前,执行的扩展方法
	 * @param report 当前报表记录
	 * @return boolean 值为false,将终止整表清除
	 */
	protected boolean beforeDelReport(DynamicObject report) {
		return true;
	}

	public void dealChangeConfirmCallBack(MessageBoxClosedEvent e) {
		if (MessageBoxResult.Yes == e.getResult()) {
			// Accepting only saves; the pending close, refresh or tab switch is not carried out
			// here.
			invokeSaveEvent();
		} else {
			// Declining discards the change: the modified flag is cleared and cells are marked
			// unchanged before any pending action runs. Member-change and filter callbacks stop
			// after this step.
			setModified(false);
			SpreadMemberHelper.updateCellsNotChange(getSheetManager());
			cacheSheetManager();
			if ("change_confirm_close".equals(e.getCallBackId())) {
				getView().close();
			} else if ("change_confirm_refresh".equals(e.getCallBackId())) {
				this.cacheDataBeforeSwitchRecord(getCurrentReportTabInfo());
				this.loadReport();
			} else if ("change_confirm_tabselect".equals(e.getCallBackId())) {
				afterSwitchTabChangeValue();
			} else if ("change_confirm_close_tab".equals(e.getCallBackId())) {
				closeReportTab(getPageCache().get("tabkey_selected"));
			}
		}
	}

	protected void afterSwitchTabChangeValue() {
		// "tabkey_ready" holds the tab waiting to be shown. An empty value means no switch is
		// pending.
		String targetKey = getPageCache().get("tabkey_ready");
		if (StringUtils.isNotEmpty(targetKey)) {
			setModified(false);
			getPageCache().remove("tabkey_ready");
			// The cache is pushed before the tab listeners are registered, so they see the cleared
			// modified flag.
			forcePushCache();
			registerTabListener("reporttab", targetKey);
			registerTabListener("basetabap", null);
		}
	}

	protected void showMessageBeforeClose(BeforeClosedEvent e) {
		// The flag is set even when the close goes ahead without asking.
		cacheTrueOrFalseFlag("change_confirm_close", true);
		// With the default of true, closing is cancelled until the user answers the confirm. An
		// override returning false lets the form close without asking.
		if (isOtherController()) {
			e.setCancel(true);
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[] {}),
					"change_confirm_close");
		} else {
			e.setCancel(false);
		}
	}

	protected boolean isOtherController() {
		return true;
	}

	protected void showConfirm(String msg, String callBackId) {
		getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			closeTab(key);
		}else if ("closeTabs".equals(name)) {
			closeAllReportTab(key);
		}
	}

	private void closeTab(String key) {
		lockOrUnLockReport(true);
		if (StringUtils.isNotEmpty(key) && !isFromQuery()) {
            String localMutexKey = getLocalMutexKey();
            if (StringUtils.isNotEmpty(localMutexKey)) {
                releaseOldMutexLock(localMutexKey);
    			this.easyReleaseMutex(localMutexKey, false);
            }
		}
		String curSel = getPageCache().get("tabkey_selected");
		// Confirmation is asked only when closing the selected tab with unsaved changes; other
		// tabs close at once.
		if (key.equals(curSel) && isNeedCloseConfirm()) {
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[] {}),
					"change_confirm_close_tab");
			return;
		}
		closeReportTab(key);
		lockOrUnLockReport(false);
	}

	protected boolean needAutoSave() {
		// Auto-save needs all three: not opened from a query, modified in this instance, and not
		// held by another user's mutex.
		return !isFromQuery() && isModified() && !isMutexLock(null);
	}

	public boolean isNeedCloseConfirm() {
		return needAutoSave() && hasPerm(false, false, true);
	}

	public boolean hasPerm(boolean isUpdateStatus, boolean isShowTips, boolean isSaveMDData) {
		boolean hasPerm = true;
		// Permission is denied outright when opened from a query or under a mutex lock. Otherwise
		// any non-null status from lock control denies it.
		if (!isFromQuery() && !isMutexLock(null)) {
			StatusResult statusResult = getReportLockService(false, null, false)
					.doEasyLockControl(isUpdateStatus, isSaveMDData);
			if (statusResult != null) {
				hasPerm = false;
				if (isShowTips) {
					getView().showTipNotification(statusResult.getTips());
				}
			}
		} else {
			hasPerm = false;
		}
		// Buttons are shown or hidden to match the result on every path.
		controlBtnVisible(hasPerm);
		return hasPerm;
	}

	public void closeAllReportTab(String keys) {
		JSONArray keyArray = JSONArray.parseArray(keys);
		// When every open tab is in the list, the form closes as a whole instead of tab by tab.
		if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
			getView().close();
		} else {
			
			for (Object o : keyArray) {
				JSONObject jsonObject = (JSONObject) o;
				String closeKey = jsonObject.getString("id");
				// Entries without an "id" are skipped.
				if (closeKey != null) {
					releaseOneMutexByTab(getReportTabInfoManager().searchTab(closeKey));
					closeReportTab(closeKey);
				}
			}
		}
	}

	public void closeReportTab(String tabKey) {
		if (StringUtils.isNotEmpty(tabKey)) {
			ReportTabManager reportTabManager = getReportTabInfoManager();
			// Paging and amount-unit caches are cleared while the tab can still be found in the
			// manager.
			PagingService.clearPageCacheByReportTabInfo(reportTabManager.searchTab(tabKey), getPageCache()); //清除页签的分页缓存
			AmountUnitConversionService.clearAmountUnitCache(getPageCache(), tabKey);
			reportTabManager.releaseByKey(tabKey);
			cacheService.release(new String[] { tabKey });
			cacheService.cacheReportTabInfoManager(reportTabManager);
			// If a different tab than the closed one is current, it stays current. Otherwise the
			// manager's neighbouring tab takes over.
			String lastTabKey = reportTabManager.getLastTabKey(tabKey);
			if (getCurrentReportTabInfo() != null) {
				String currentTabKey = getCurrentReportTabInfo().getTabKey();
				if (!tabKey.equals(currentTabKey)) {
					lastTabKey = currentTabKey;
				}
			}
			// A null key means no tab remains, which closes the form by default.
			if (lastTabKey != null) {
				if (!lastTabKey.equals(getPageCache().get("tabkey_selected"))) {
					getPageCache().put("tabkey_selected", lastTabKey);
					reportTabManager.setSelectReportTabInfo(lastTabKey);
					cacheService.cacheReportTabInfoManager(reportTabManager);
					Tab tab = this.getControl("reporttab");
					tab.activeTab(lastTabKey);
				}
				// The client tab is removed only after the next tab has been activated.
				getView().executeClientCommand("closeTab", new Object[] { tabKey });
			} else {
				handleNonLastTabKey(tabKey);
			}
		}
	}
	
	protected void handleNonLastTabKey(String tabKey) {
		getView().close();
	}
	
	@Override
	public void updateFormula(Object formulaJson) {
		if (SpreadJsonHelper.updateFormula(formulaJson, getSheetManager())) {
			cacheSheetManager();
		}
	}
	
    protected String getMainDimNum() {
        // Each template has its own main dimension when a template postman has a current tab.
        // Otherwise the postman-wide value is used.
        if (getReportPostman() instanceof TemplateReportPostman && getCurrentReportTabInfo() != null) {
            return ((TemplateReportPostman) getReportPostman()).getMainDimNum(getTemplateId());
        }
        return getReportPostman().getMainDimNum();
    }
    
	public boolean isFromQuery() {
		// Any non-null "fromQuery" parameter counts as query mode, whatever its value.
		return getFormCustomParam("fromQuery") != null;
	}

	public UserMemoryBean initUserMemoryBean() {
		// Page sources without user memory get the shared empty bean.
		UserMemoryBean userMemoryBean = UserQuerySelectHelper.EMPTY;
		if (PageSourceEnum.isSupportUserMemory(getPageSource())) {
			userMemoryBean = new UserMemoryBean(new UserMemoryProp(AppTypeEnum.EMR.getAppId(), getBizEntityNumber()));
			// 记忆根据模型维度
			userMemoryBean.setModelId(getModelId());
			// 记忆 member 维度
			userMemoryBean.getProp().setF7Fields(Arrays.asList("template", getLinkKey4DimMem()));
		}
		return userMemoryBean;
	}

	@Override
	public UserMemoryBean getUserMemoryBean() {
		// initUserMemoryBean is passed as a supplier, so it is not called eagerly here.
		return UserQuerySelectHelper
				.getUserMemoryCache(getView().getPageCache(), () -> initUserMemoryBean());
	}
	
	public String getLinkKey4DimMem() {
		return "dimvals";
	}

	public void saveOneDimUserMemory(String fieldNum, long memId) {
		if (PageSourceEnum.isSupportUserMemory(getPageSource())) {
			ReportUserMemoryService.saveOneDimUserMemory(fieldNum, memId, this::getUserMemoryBean, getPageCache(), getLinkKey4DimMem());
		}
	}


    public PageSourceEnum getPageSource() {
		return PageSourceEnum.REPORT;
	}
    
    /**
     * 注册右键菜单命名
     */
    public void registerRightClickMenu() {
    	ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("emr_report_rightclickmenu");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(listShowParameter);
    }
    
    /**
     * 右击菜单调用某一个参数方法
     */
    public void commonCallPluginMethod(String key) {
    	CellInfo cellInfo = getSelCellInfo();
    	// With no selected cell the menu action does nothing.
    	if (cellInfo != null) {
    		RightClickMenuHelper.execute(getView(), getPageCache(), ReportCellInfoService.getCellInfoParameter(cellInfo), key);
		}
    }
	
}
