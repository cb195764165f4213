package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.IMultiSheetTemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.helper.TemplateFormulaHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.MultiSheetTemplateModel;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.util.DataAndJsonTranslator;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.index.EmrIndexTemplateHelper;
import kd.epm.emr.formplugin.template.helper.TemplateDynamicPageHelper;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T> implements BeforeF7SelectListener,AfterF7SelectListener, ITemplateOpenPage,ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {
	
	//当前模板数据区域
	private IDataAreaSetting multiAreaSetting = null;

	protected final static Log log = LogFactory.getLog(AbstractTemplateProcessPlugin.class);

	/**
	 * Panels passed to the dynamic page helper as drop targets.
	 */
	protected static final Set<String>DropPanel= Sets.newHashSet(new String[] {"areaviewpanel", "rowdimpanel", "coldimpanel"});
	private List<IDimension> allDims;//缓存数据库中所有的维度
	private List<PropertyEntry> allPropertys;//缓存数据库中所有的属性
	protected boolean exchangeElement;  // 维度交换状态
	protected boolean dropConfirm;// 维度拖拽状态
	protected boolean hasInitDimsPanel;

	protected TemplateDynamicPageHelper dynamicPageHelper;

	protected ITemplateService templateService;
	
	@Override
	public TemplateDynamicPageHelper getDynamicPageHelper() {
		// Created lazily from the page cache. The drop panels are set once, at creation.
		if(dynamicPageHelper==null) {
			dynamicPageHelper=TemplateDynamicPageHelper.getInstance(this.getPageCache());
			dynamicPageHelper.setDropPanel(DropPanel);
		}
		return dynamicPageHelper;
	}

	public ITemplateService getTemplateService() {
		if (null == this.templateService) {
			this.templateService = TemplateServiceImpl.getInstance(this.getTemplateMemberService());
		}
		return this.templateService;
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] {"toolbarap"});
		this.addClickListeners(new String[] {"addrowproplab", "addcolproplab", "addrowdimlab", "addcoldimlab", "addcolfieldlab", "rowfieldsortlab", "colfieldsortlab"});
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::sendMsgToFloatPage);
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULFORMULA, this::beforeMultiUpdateCellFormula);
	}
	
	/**
	 * Registered as a before-event, so the page is marked changed before the multi-cell formula
	 * update is applied.
	 */
	public void beforeMultiUpdateCellFormula(NotifyEvent e) {
		this.setDataChanged(true);
	}
	
	@Override
	public void registerSpreadShortcutKey() {
		super.registerSpreadShortcutKey();
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "templateDataSave", "D", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true));//注册键盘事件
		SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), this.getSpreadKey(), "clearInvalidQuotes", "Q", Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true));//注册键盘事件
	}
	
	/**
	 * 单元格选择事件
	 * @param evt
	 */
	protected void sendMsgToFloatPage(NotifyEvent evt) {
		// Cell selection is forwarded only outside data-area editing. Nothing is sent when there
		// is no selector.
		if(!this.isEditDataArea()) {
			SpreadSelector selector = this.getSpreadSelector(this.getSpreadKey());
			if (selector != null) {
				sendMsg(this.getView(), new CommandParam(this.getView().getFormShowParameter().getFormId(), this.getSeqFormId(), null, new Object[] {selector}));
			}
		}
	}
	
	/**
	 * Messages from other forms are ignored by default.
	 */
	public void dealMsg(CommandParam com) {}

	@Override
	public void rowColOperationCheck(NotifyEvent notifyEvent) {
		try {
			TemplateAreaManagerHelper.rowColOperationCheck(notifyEvent, this.getSheetManager(), false);
		} catch (Exception e) {
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(e.getMessage());
		} finally {
			// Special cells are re-marked only when the check passed. A thrown check cancels the
			// event and shows its message instead.
			if(!notifyEvent.isCancel()) {
				MarkSpecialCellHelper.dealSpecialCells(this.getView(), this.getSpreadKey(), this.getSheetManager(), false, true);
			}
		}
	}
	
	/**
	 * 行列插入/删除后，对模板进行相关设置
	 */
	@Override
	public void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
		super.updateRowAndCol2View(view, spreadKey, excuteinfo);
		
		// In the data-area view the operation is also applied to the row spread (operation 0) or
		// the column spread (any other value), and the area combo is reloaded.
		if (this.isEditDataArea()) {	//若当前是数据区域设置视图，单独处理
			boolean isRow = excuteinfo.getOperation() == 0;
			super.updateRowAndCol2View(view, isRow ? this.getRowSpreadKey() : this.getColSpreadKey(), excuteinfo);
			
			this.loadDataAreaComboItems(this.getSheetManager().getAreaRanges(), this.getActiveDataArea(), true);
		}
		//插入/删除行列操作后自动计算浮动范围，并给出提示
		this.autoGenerateFloatArea();
		MarkSpecialCellHelper.dealSpecialCells(this.getView(), this.getSpreadKey(), this.getSheetManager(), true, true);
	}
	
	/**
	 * 添加行列后调整多数据区域
	 * @param excuteInfo
	 */
	@Override
	public void adjustMultiAreaSetting(AskExcuteInfo excuteInfo) {
		// Captured before the areas are adjusted, so the previously active area can be checked for
		// validity afterwards.
		IDataAreaSetting areaSetting = this.getMultiAreaSetting();		
		//先调整多区域，关联列表若数据行删除后，重新计算
		Set<SequenceInfo> removeSequenceInfo = new HashSet<>(16);
		
		// Column-header counts of the relation-list areas, in area order, taken before adjustment
		// so they can be compared with the counts after it.
		List<Integer> relaColsBeforeAdjust = this.getSheetManager().getAreaRanges().stream().filter(e -> e.isRelationListMode()).map(k -> k.getColHeaders().size()).collect(Collectors.toList());
		
		//按照插入/删除行列调整数据区间
		TemplateAreaManagerHelper.adjustMultiAreaSetting(removeSequenceInfo, this.getSheetManager(), excuteInfo, false);
		
		List<Integer> relaColsAfterAdjust = this.getSheetManager().getAreaRanges().stream().filter(e -> e.isRelationListMode()).map(k -> k.getColHeaders().size()).collect(Collectors.toList());
		
		//调整后对数据区域进行纠偏
		int sizeBeforeCorrection = this.getSheetManager().getAreaRanges().size();
		TemplateAreaManagerHelper.correctionAreaSettings(this.getModelId(), this.getBizDomainId(), this.getSheetManager());
		int sizeAfterCorrection = this.getSheetManager().getAreaRanges().size();
		// A recheck for existing report records is needed when correction dropped areas, or when
		// any relation-list area's column count changed. The lists are compared by position, so
		// before [3, 2] and after [3, 1] counts as a change.
		if((sizeAfterCorrection < sizeBeforeCorrection) || !relaColsBeforeAdjust.equals(relaColsAfterAdjust)) {
			//纠偏后区域减少或关联列表列数变化时，校验模板是否已有报表记录
			this.checkHasReportRecord();
		}
		
		//按调整后的数据区域修正序号设置
		SequenceSettingHelper.adjustFromArea(removeSequenceInfo, this.getSheetManager().getAreaRanges());
		
		// The flag is cleared before the tip is shown, so each area change produces the
		// notification once.
		if(null != this.getSheetManager().getSheet().getUserObject("area_change_flag")) {
			this.getSheetManager().getSheet().putUserObject("area_change_flag", null);
			this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u533a\u57df\u53d1\u751f\u53d8\u5316\uff0c\u5bf9\u6d6e\u52a8\u8303\u56f4\u53ef\u80fd\u9020\u6210\u5f71\u54cd\uff0c\u8bf7\u68c0\u67e5\u6d6e\u52a8\u8bbe\u7f6e\u3002", "AbstractTemplateProcessPlugin_45", "epm-emr-formplugin", new Object[0]));
		} 
		
		// Order matters: the adjusted sheet manager is cached and set on the template model before
		// the model is cached, so both caches hold the adjusted areas.
		this.cacheSheetManager();
		this.getTemplateModel().setSheetManager(this.getSheetManager());
		this.cacheTemplateModel();
		
		// Keep the previous active area if it is still valid. Otherwise use the first remaining
		// area. If no area is left, fall back to the default view.
		if (this.isEditDataArea() && areaSetting != null) {
			if (TemplateProcessHelper.validateArea(areaSetting.getAreaRange())) {
				this.setActiveDataArea(areaSetting.getAreaRange());
			} else {
				List<IDataAreaSetting> areaSettings = this.getSheetManager().getAreaRanges();
				if (CollectionUtils.isNotEmpty(areaSettings)) {
					this.setActiveDataArea(areaSettings.get(0).getAreaRange());
				} else {
					this.switchView("VIEW_DEFAULT");
				}
			}
		}
		this.setDataChanged(true);
	}

	/**
	 * 加载新建或已有模板
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		TemplateFormulaHelper.registerFormula(getClientViewProxy(), getSpreadKey());
		// For a new template the spread is rebuilt first. initSheetManager then registers the
		// active sheet's name at index 0.
		if (this.isAddNewStatus()) {
			this.processNewTemplate();
			this.initSheetManager();
		} else {
			this.processEditTemplate();
		}
		
		this.initHideShowRowCols();
		// Upload and export toolbar items are locked for every template, new or existing.
		this.getSpreadContainer().lockToolbarItems(Lists.newArrayList(new ToolBarItemsEnum[] {ToolBarItemsEnum.UPLOADFILE, ToolBarItemsEnum.EXPORTFILE}), new ArrayList<>());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false, new String[] {"btn_commonpagesetting"});	//隐藏常用页设置
		this.getView().setVisible(false, new String[] {"btn_component"});			//隐藏组件设置
	}

	public void showCellInfo() {
		try {
			EmrIndexTemplateHelper.showCellInfo(this.getView(), this, getSelectorStartRow(), getSelectorStartCol(), this.getSheetManager(), this.getModelId(), this.getBizDomainId(), this.getTemplateModel(), "index_close_callback");
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 新建模板
	 */
	protected void processNewTemplate() {
		//默认视图
		this.switchView("VIEW_DEFAULT");
		
		this.getSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(DataAndJsonTranslator.DEFAULT_ROWCOUNT, DataAndJsonTranslator.DEFAULT_COLUMNCOUNT, 0, 0));
	}

	protected void initSheetManager() {
		this.getMultiSheetTemplateModel().setTemplateBaseInfo(this.getTemplateBaseInfo());
		this.getMultiSheetTemplateModel().addSheet(this.getActiveSheet().getSheetName(),0);
		this.cacheMultiSheetTemplateModel();
		
		this.setDataChanged(true);
	}
	
	/**
	 * 切换视图，包括默认/数据区域/关联列表视图
	 * @param view
	 */
	protected void switchView(String view) {
		if (beforeSwitchView(view)) {
			switch (view) {
			case "VIEW_DEFAULT":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA_REL"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_DEFAULT"));
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, true);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, true);
				
				this.syncSpreads(false);
				this.setExpressionDisplay(false);
				break;
			case "VIEW_EDITAREA":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_DEFAULT"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA_REL"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(false, new String[] {"flexpanelap5"});
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, false);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, false);
				
				this.syncSpreads(true);
				break;
			case "VIEW_EDITAREA_REL":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_DEFAULT"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_EDITAREA_REL"));
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, true);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, false);
				
				this.syncSpreads(true);
				break;
			}
			// The sequence-setting button is hidden in every view.
			this.getView().setVisible(Boolean.valueOf(false), new String[] {"btn_seqsetting"});
		}
		
		// Runs even when beforeSwitchView returned false, so the requested view is still recorded
		// as current.
		afterSwitchView(view);
	}

	/**
	 * 切换视图之前的处理，返回false时跳过视图切换
	 * @param view
	 */
	protected boolean beforeSwitchView(String view) {
		// Default allows every switch. Subclasses return false to skip the visibility changes.
		return true;
	}

	/**
	 * 切换视图之后处理
	 * @param view
	 */
	protected void afterSwitchView(String view) {
		this.setCurrentView(view);
	}
	
	private String getCurrentView() {
		String currentView = this.getPageCache().get("currentView");
		// A missing or empty cache entry means the default view.
		if (StringUtils.isEmpty(currentView)) {
			currentView = "VIEW_DEFAULT";
		}
		return currentView;
	}
	
	protected void setCurrentView(String view) {
		this.getPageCache().put("currentView", view);
	}


	protected void processEditTemplate() {
		long start=System.currentTimeMillis();
		this.switchView("VIEW_DEFAULT");
		T templateBaseInfo = this.getTemplateBaseInfo();
		String spreadJson = templateBaseInfo.getSpreadJson();
		//初始化模板模型
		
		this.initTemplateModel(templateBaseInfo);
		
		this.getSpreadContainer().rebuildSpread(spreadJson);
		
		Optional<String> require = MutexServiceHelper.requestMutex(templateBaseInfo.getId() + "", this.getEpbsTemplateEntity(), ResManager.loadKDString("\u4fee\u6539", "AbstractReportProcessPlugin_17", "epm-emr-formplugin", new Object[0]));
		// A present value is the message explaining why the mutex was refused. Saving is then
		// hidden. Only a granted mutex marks the page locked.
		if (require.isPresent()) {
			this.getView().showTipNotification((String)require.get());
			this.getView().setVisible(false, new String[] {"btn_save"});
		} else {
			this.setLocked(true);
		}
		if(templateBaseInfo!=null) {
			// The metric's duration covers everything from the view switch to mutex handling.
			EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_TEMPLATE_OPEN,MetricsLabelBuilder.create().modelId(templateBaseInfo.getModelId())
					.domainId(templateBaseInfo.getBusinessDomain())
					.addLabel("templateId", templateBaseInfo.getId())
					.addLabel("templateNum", templateBaseInfo.getNumber())
					,System.currentTimeMillis()-start);
		}
	}

	public void setLocked(boolean locked) {
		// Stored as a string in the page cache. isLocked is true only for the exact value "true",
		// so a missing entry reads as unlocked.
		this.getPageCache().put("locked", locked ? "true" : "false");
	}

	public boolean isLocked() {
		return "true".equals(this.getPageCache().get("locked"));
	}

	protected void initTemplateModel(T templateBaseInfo) {
		this.templateModel = this.getTemplateService().getTemplateModel(templateBaseInfo);
		this.multiSheetTemplateModel= (IMultiSheetTemplateModel) MultiSheetTemplateModel.getInstance();
		multiSheetTemplateModel.initTemplateModel(this.templateModel);
		
		this.cacheMultiSheetTemplateModel(true);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
        if(checkControlKey(ctrlKey)){
			this.onGetControlByTemplate(e);
        }
	}

	protected String getCurrentDimNumber(String controlKey){
		IDimension dimension=this.getDimByCtrlKey(controlKey);
		if(dimension!=null)
			return dimension.getNumber();
		return null;
	}

	protected IDimension getDimByCtrlKey(String ctrlKey) {
		if (ctrlKey == null)
			return null;
		// Returns null when the key is null, has no mapping, or its mapping has no number.
		Map<String, String> map = getDynamicPageHelper().getPointBySign(ctrlKey);
		String dimNumber = null!=map ? map.get("number") : null;
		if(StringUtils.isNotEmpty(dimNumber)) {
			IDimension dimension= this.getTemplateMemberService().getDimension(dimNumber);
			return dimension;
		}
		return null;
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey=evt.getItemKey();
		switch (itemKey) {
			case "btn_save":
				// Invalid cell values are cleared before saving. The changed flag is reset only
				// after save returns.
				this.clearInvalidCellValues();	
				this.save();
				this.setDataChanged(false);
				break;
			case "btn_baseinfo":
				this.openTemplatePage();
				break;
			case "btn_dimsetting":
				List<IDataAreaSetting> bySelect = this.getMultiAreaSettingsBySelect();
				// Selected areas take priority. With no selection, all areas of the sheet are used
				// and the first one becomes active.
				if(CollectionUtils.isEmpty(bySelect)) {
					bySelect = this.getSheetManager().getAreaRanges();
				}
				if (CollectionUtils.isNotEmpty(bySelect)) {
					this.setActiveDataArea(bySelect.get(0).getAreaRange());
					// The spread JSON is requested with the callback key "showAreaSetting", and
					// the area-setting view continues from that callback.
					this.getSpreadContainer().getSpreadJson("showAreaSetting");
				}else {
					this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u533a\u57df\u3002", "AbstractTemplateProcessPlugin_16", "epm-emr-formplugin", new Object[0]));
				}
				break;
			case "btn_areasetting":
				//非浮动范围标签打开
				if(!"true".equals(this.getPageCache().get("switchArea"))){
					this.openAreaSetting();
				}
				break;
			case "btn_floatsetting":		//浮动
				// A true result stops handling here, and the float setting form is not opened.
				if(this.regexFloatArea()){
					return;
				}
				this.showFormFloatSetting();
				break;
			case "btn_back":
				this.switchView("VIEW_DEFAULT");
				this.clearDimsPanelCache();
				this.setCurrentBizModel(null);
				break;
			case "btn_seqsetting":
				this.openSeqSetting(this.getSpreadSelector(this.getSpreadKey()), this.getSheetManager().getAreaRanges());
				break;
			case "btn_del_areasetting":
				// Runs before any areas are collected or a confirmation is shown.
				this.checkHasReportRecord();	//删除区域前校验模板是否已有报表记录
				
				List<String> areas = new ArrayList<>(16);

				// Only the default view takes the current multi-selection. Other views delete the
				// single area being edited.
				if ("VIEW_DEFAULT".equals(this.getCurrentView())) {	//默认视图支持多选
					List<IDataAreaSetting> multiAreaSettings = this.getMultiAreaSettingsBySelect();
					if(CollectionUtils.isNotEmpty(multiAreaSettings)) {
						multiAreaSettings.forEach(m -> {
							areas.add(m.getAreaRange());
						});
					}
					
				} else {	//其他视图下，取当前设置的数据区域作为删除对象
					IDataAreaSetting multiAreaSetting = this.getMultiAreaSetting();
					if(null != multiAreaSetting) {
						areas.add(multiAreaSetting.getAreaRange());
					}
				}
				
				if(CollectionUtils.isNotEmpty(areas)) {
					// A reference error blocks the deletion before the user is asked to confirm.
					String refMsg = buildDelAreaGetPovDimRefErrMsg(areas);
					if(StringUtils.isNotEmpty(refMsg)) {
						this.getView().showErrorNotification(refMsg);
						break;
					}
					// The user's answer returns through the confirm callback with the id
					// "btn_del_areasetting".
					this.getView().showConfirm(String.format(ResManager.loadKDString("\u662f\u5426\u786e\u5b9a\u5220\u9664\u6570\u636e\u533a\u57df%s\uff1f\u5982\u786e\u8ba4\u5c06\u5220\u9664\u8be5\u533a\u57df\u5185\u6240\u6709\u7ef4\u5ea6\u6210\u5458\u76f8\u5173\u8bbe\u7f6e\u4fe1\u606f\u3002", "AbstractTemplateProcessPlugin_1", "epm-emr-formplugin", new Object[0]), areas), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_del_areasetting", this));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u6570\u636e\u533a\u57df\u3002", "AbstractTemplateProcessPlugin_46", "epm-emr-formplugin", new Object[0]));
				}
				break;
			case "btn_sortsetting":		//排序
				this.showFormSortSetting();
				break;
			case "btn_floatparametersetting":				//浮动设置-参数设置
				if(this.regexFloatArea()){
					return;
				}
				this.showFormFloatParameterSetting();
				break;
			// Both keys share one handler, and it acts only while a data area is being edited.
			case "btn_exprview":	//显示公式视图及范围视图切换
			case "btn_scopeview":
				if (this.isEditDataArea()) {
					this.switchCellDisplayView(itemKey, this.getMultiAreaSetting());
				}
				break;
			case "btn_component":	//组件管理
				this.showComponentView();
				break;
		}
	}

}
