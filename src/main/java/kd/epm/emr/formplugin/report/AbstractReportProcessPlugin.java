package kd.epm.emr.formplugin.report;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.impl.AutoFloatServiceImpl;
import kd.epm.emr.business.report.impl.MDDataHandlerServiceImpl;
import kd.epm.emr.business.report.impl.ReportDataRefreshServiceImpl;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabManager;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.rightClick.RightClickMenuHelper;
import kd.epm.emr.business.report.service.AmountUnitConversionService;
import kd.epm.emr.business.report.service.FloatMemberDisplayService;
import kd.epm.emr.business.report.service.ReportCellUpdateService;
import kd.epm.emr.business.report.service.ReportFormulaCalculator;
import kd.epm.emr.business.report.service.ReportMultiThreadService;
import kd.epm.emr.business.report.service.floatreport.AutoFloatInput;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.ViewPointDimDomain;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.emr.formplugin.report.helper.ReportDataTraceHelper;
import kd.epm.emr.formplugin.report.helper.ReportLinkageQueryHelper;
import kd.epm.emr.formplugin.rules.articulationcheck.ArticulationCheckReportPluginService;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin
                  implements 
                     BeforeF7SelectListener, 
                     MainPage, 
                     ISheetModelSupplier, 
                     DynamicPage, 
                     EpbsBaseFunction, 
                     ISupportPageCacheProxy, 
                     IReportConstant, 
                     AppendReportTab, 
                     UploadListener, 
                     AttachmentMarkListener, 
                     HyperLinkClickListener, 
                     CellClickListener, 
                     IPluginProviderService, 
                     IConsumerService, 
                     IUserMemoryPlugin, 
                     HideShowSpreadRowCols 
{
	public static final String REPORT_TAB_SELECTED="reportTabSelected";
    public static final String MD_DATA_HANDLER_SERVICE_IMPL_SAVE = "MDDataHandlerServiceImpl save";
    
	protected ReportCacheService cacheService;
    
	private ReportTabManager manager;
    
	protected ReportTabModel currTabModel;
	
	protected ITemplateModel<T> templateModel;
	
	protected ISheetManager sm;
	
    protected ReportContext ctx;
    
    protected AbstractReportPostman postman;
    /** 浮动服务 */
    protected AutoFloatServiceImpl floatService;
    /** 刷新服务 */
    protected ReportDataRefreshServiceImpl refreshService;
    /** 保存服务 */
    protected MDDataHandlerServiceImpl dataHandlerService;
    
    protected SpreadEasyInvoker easyInvoker;
    
    protected ReportMultiThreadService rmts;
    
    protected ArticulationCheckReportPluginService chkPluginService;
    
    protected ReportCellUpdateService cellUpdateService;
    
    public static final String RPT_DATA_SELECT = "shortcut_select";
    
    private boolean isReportModified = false;
    
    private LinkedHashMap<String, String> recordDimMap;
	
	public SpreadEasyInvoker getEasyInvoker(boolean isCreate) {
		// A cached invoker is reused unless isCreate is true. A new one is in batch mode, so its
		// calls are queued until startToInvoke.
		if(easyInvoker == null || isCreate) {
			this.easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
			easyInvoker.setBatch(true);
		}
		return easyInvoker;
	}
	
	public ReportCacheService getCacheService() {
		return cacheService;
	}

	public AutoFloatServiceImpl getFloatService(boolean isCreate) {
    	// The float service keeps the tab info current when it is built. After a tab change, pass
    	// isCreate true to rebuild it.
    	if (floatService == null || isCreate) {
    		this.floatService = new AutoFloatServiceImpl(getSheetManager(),getReportContext(),new AutoFloatInput(this.getCurrentReportTabInfo(), this, this.getPageCache()));
		}
		return floatService;
	}

	public ReportDataRefreshServiceImpl getRefreshService(boolean isCreate) {
		// Like the float service, this keeps the tab info from when it was built. isCreate true
		// rebuilds it.
		if(refreshService == null || isCreate) {
			refreshService = new ReportDataRefreshServiceImpl(true,this.getCurrentReportTabInfo());
		}
		return refreshService;
	}

	public MDDataHandlerServiceImpl getDataHandlerService(boolean isCreate) {
		if(dataHandlerService == null || isCreate) {
			this.dataHandlerService = new MDDataHandlerServiceImpl(getReportContext(), true);
		}
		return dataHandlerService;
	}

	public ReportMultiThreadService getReportMultiThreadService() {
		// Built once and never rebuilt.
		if(rmts == null) {
			rmts = new ReportMultiThreadService(EmrThreadPoolDefEnum.EMR_OPEN_REPORT_POOLS);
		}
		return rmts;
	}

	public ArticulationCheckReportPluginService getChkPluginService() {
    	if(chkPluginService==null) {
    		chkPluginService=new ArticulationCheckReportPluginService(this);
    	}
		return chkPluginService;
	}
	
	/**
	 * @return 获取单位转换工作类
	 */
	public AmountUnitConversionService getUnitConversionService(SpreadEasyInvoker easyInvoker) {
        // A new conversion service is made on every call and is not cached.
        return new AmountUnitConversionService(this.getView(), this.getSheetManager(), easyInvoker, this.getModelId());
    }
	
	/**
	 * @return 浮动成员翻译工作类
	 */
	public FloatMemberDisplayService getFloatMemberDisplayService() {
        return new FloatMemberDisplayService(this.getPageCache(), this.getSheetManager(), this.getEasyInvoker(false), this.getReportContext());
    }
	
	/**
	 * 获取计算器
	 */
	public ReportFormulaCalculator getReportFormulaCalculator() {
		// This replaces the shared invoker. A caller still holding the one from
		// getEasyInvoker(false) keeps a different instance.
		this.easyInvoker = getEasyInvoker(true);
    	return new ReportFormulaCalculator(getReportContext(),this.getSheetManager(),this.getUnitConversionService(easyInvoker).getAmountUnitEnum(this.getPageCache()),this.easyInvoker);
    }
    
    public ReportCellUpdateService getCellUpdateService() {
    	if(cellUpdateService == null){
    		// Built once, on first use, with the sheet manager and context current at that time.
    		// Its callbacks are bound to this plugin's methods.
    		this.cellUpdateService = new ReportCellUpdateService(getSheetManager(),getReportContext(),getView(),this::mergeInvokeUpdateValueCommands,this::setMultiUpdateVal,this::setModified);
    	}
		return cellUpdateService;
	}

	@Override
    public void initialize() {
        super.initialize();
        cacheService=new ReportCacheService(getPageCache(),getTabModelDataProvider());
        // The field keeps the result of isReportModified() as it stood at initialization.
        this.isReportModified = this.isReportModified();
    }
	
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[] {"uploadcellatt","uploadreportatt","removeatt","downatt", "hidearea", "showarea", "hideview", "showview", "hidepage", "showpage", "hidefilterdim", "showfilterdim", "hideedit", "showedit","hidecellmsg","showcellmsg", 
        		"hideformula", "showformula", "hidein", "showin", "hideds", "showds", "btn_batchnote", "labapplyfilter", "labcancelfilter", "condvaluedisp"});
        this.addItemClickListeners(new String[] { "toolbarap" });
        // A null tab key only registers the listener and selects no tab.
        this.registerTabListener("reporttab", null);
        
        EntryGrid attEntryGrid=this.getControl("attentryentity");
        attEntryGrid.addHyperClickListener(this);
        this.registerTabListener("basetabap", null);
        
        /*init area settting*/
        initAreaValueOrListener(getPage(this.getView()), true);
        this.initSpreadListener();
        
        EntryGrid entryGrid=(EntryGrid) this.getControl("entryentity_filtercond");
        entryGrid.addCellClickListener(this);
        
        Tab reporttab =this.getControl("annotatetab");
        // Unlike the two tab listeners above, this one has no once-only guard.
        reporttab.addTabSelectListener(l->{
        	this.getChkPluginService().annotateTabSelected(l);
        });
    }
    /**
     * 注册页签监听
     */
    private void registerTabListener(String key,String tabKey) {
    	Tab tab = this.getControl(key);
    	if(tab!=null) {
    		// The flag is kept per tab key in ThreadCache, so a second call in the same thread
    		// adds no second listener and only selects the tab. Only "basetabap" and "reporttab"
    		// get a handler; any other key is just marked as registered.
    		if(!ThreadCache.exists(getPageCacheKeyBySign(key , "registerTabListener"))){
        		if("basetabap".equals(key)){
        			tab.addTabSelectListener(this::baseTabSelected);
        		}else if("reporttab".equals(key)){
        			tab.addTabSelectListener(this::reportTabSelected);
        		}
        		ThreadCache.put(getPageCacheKeyBySign(key , "registerTabListener"), true);
        	}
        	if(StringUtils.isNotEmpty(tabKey)) {
        		tab.selectTab(tabKey);
        	}
    	}
    }

   
    private void baseTabSelected(TabSelectEvent e){
    	String tabKey = e.getTabKey();
    	// The selected base tab key is cached before any tab-specific loading.
    	getPageCache().put("basetabap_select", tabKey);
    	switch (tabKey) {
			case "tabapreport": {
				this.loadReportMsg();
				break;
			}
			default:
				break;
		}
    }
    
    /**
     * 加载数据区域信息
     */
    private void loadReportMsg(){
        List<IDataAreaSetting> areaRanges = this.getSheetManager().getAreaRanges();
        // With no data areas, the active area is cleared, the dimension panels are hidden and both
        // selectors are disabled.
        if(!CollectionUtils.isNotEmpty(areaRanges)) {
        	this.setActiveArea(null);
        	this.setVisible(false, new String[] {"flexpanelap811","filterdim","flexpanelap81","viewdim","flexpanelap812","pagedim"});
            this.setEnable(false,new String[]{"dataarea","bizmodel"});
            return;
        }
        // The first area is chosen as the default selection.
        String areaRange = areaRanges.get(0).getAreaRange();
        this.loadDataAreaComboItems(areaRanges, areaRange, true);
        if(!this.hasOneDataArea()){
            this.refreshAreaDesign(areaRange);
        }else {
			//单数据域不用像多数据域那样展示DataSetting需要手动刷新一次
        	this.setActiveArea(areaRange);
        	this.refreshCondFilterPanel(this.getActiveDataAreaSetting());
		}
    }
    protected void refreshAreaDesign(String areaRange) {
    	boolean hasOneDataArea = this.hasOneDataArea();
        for (IDataAreaSetting dsa : getSheetManager().getAreaRanges()){
            if(!dsa.getAreaRange().equals(areaRange)) continue;
            Area areaView = new Area("viewdim");//行列去除页面维度
            Area pageView = new Area("pagedim");
            // A view without a page gets an empty Page here.
            Page page = getPage(this.getView()) == null ? new Page() : getPage(this.getView());
            if(!hasOneDataArea) {
	            //复制一份防止后续被清空
	            List<Area> areaList = new ArrayList<Area>(page.getAreaList());
	            page.getAreaList().clear();
	            //维度信息转换
	            List<String> dims = new ArrayList<>(16);
	            ViewPointDimDomain viewPointDomain=dsa.getFilterView().getViewPointDomain();
	            if(viewPointDomain!=null && CollectionUtils.isNotEmpty(viewPointDomain.getDimensions())) {
	            	viewPointDomain.getDimensions().forEach(d->dims.add(d.isRelationField()? d.getFieldNum():d.getNumber()));
	            }
	            this.addDimF7Display(areaView, pageView, true, viewPointDomain, dims, false,false);
	            //字段信息独占一个区域
	            this.addFieldScopeDisplay(areaView, areaView, dsa, dims.size());
	            //页面维度信息
	            this.addDimF7Display(areaView, pageView, false, dsa.getFilterView().getPageDomain(), dims, false,false);
	            page.addArea(areaView);
	            page.addArea(pageView);
	            this.setPage(this.getView(),page, true);
	            page.updatePage(this.getView());
	            //对页面原区域重新赋值
	            areaList.forEach(a->{
	            	if("viewdim".equals(a.getSign()) || "pagedim".equals(a.getSign())) return;
	            	page.addArea(a);
	            });
            }
            this.setVisibleForAreDesign(areaView, pageView);
            this.initAreaValueOrListener(page,false);
            //刷新页面缓存
            ThreadCache.put(getView().getPageId() + "page", page);
            getPageCache().put("page", ObjectSerialUtil.toByteSerialized(page));
            this.setActiveArea(areaRange);
            this.refreshCondFilterPanel(dsa);
            // Only the first area whose range equals areaRange is handled.
            break;
        }
    }
    
    protected void setVisibleForAreDesign(Area areaView, Area pageView) {
    	// Each panel is shown only if its area has elements.
    	this.setVisible((CollectionUtils.isNotEmpty(areaView.getElementListList())), new String[] { "flexpanelap81", "viewdim" });
        this.setVisible((CollectionUtils.isNotEmpty(pageView.getElementListList())), new String[] { "flexpanelap812", "pagedim" });
    }
    private void loadDataAreaComboItems(List<IDataAreaSetting> existingAreas, String areaRange, boolean flag) {
        long bizModelId = 0L;
        List<ComboItem> items = new ArrayList<>(16);
        // An empty area list or empty range returns before any model value is set, so "bizmodel"
        // and "dataarea" keep their old values.
        if(CollectionUtils.isEmpty(existingAreas) || StringUtils.isEmpty(areaRange)){
            return;
        }
        for (IDataAreaSetting m : existingAreas) {
            items.add(new ComboItem(new LocaleString(m.getAreaRange()),m.getAreaRange()));
            if(m.getAreaRange().equals(areaRange)){
                 // bizModelId stays 0 if no area matches areaRange. If several match, the last one
                 // wins.
                 bizModelId = EpbsModelCacheHelper.get(this.getModelId()).getBizModelByNum(m.getBizModelNum()).getId();
            }
        }
        if(flag){
            ComboEdit comboEdit = this.getControl("dataarea");
            // Items are sorted by y start, then x start. Starts (y2,x5), (y1,x9) and (y2,x1) sort
            // as (y1,x9), (y2,x1), (y2,x5).
            Comparator<ComboItem> firstComparator = Comparator.comparingInt(c->new RangeModel(c.getValue()).getY_start());
            Comparator<ComboItem> thanComparator = Comparator.comparingInt(c->new RangeModel(c.getValue()).getX_start());
            items.sort(firstComparator.thenComparing(thanComparator));
            comboEdit.setComboItems(items);
        }
        // The values are set between beginInit and endInit. Both fields are then pushed to the
        // client by updateView.
        this.getModel().beginInit();
        this.getModel().setValue("bizmodel",bizModelId);
        this.getModel().setValue("dataarea",areaRange);
        this.getModel().endInit();
        this.getView().updateView("dataarea");
        this.getView().updateView("bizmodel");
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
    	
    }
    
    @Override
    public void registerSpreadShortcutKey() {
    	super.registerSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "reportDataSave", "D", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "showCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "askForceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "registerRightClickMenu", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "diffCellValues", "I", true, true, true);
    }
    
    protected void setSpreadCommonStyle(){
    	// A fresh invoker is used, so the menu items and sheet options below go out together at
    	// startToInvoke. The single spread parameter after it is sent on its own.
    	this.easyInvoker = getEasyInvoker(true);
    	// The card trace menu item is added only when the card trace parameter is on.
    	if(ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_ENABLE_CARD_TRACE.getNumber())) {
        	easyInvoker.addContextMenuItem("cardTrace",ResManager.loadKDString("卡片式数据追溯", "AbstractReportProcessPlugin_20", "epm-emr-formplugin", new Object[0]),  new String[]{"viewport"});
        }
        easyInvoker.addContextMenuItem("openDataTrace",ResManager.loadKDString("数据追溯", "AbstractReportProcessPlugin_20", "epm-emr-formplugin", new Object[0]),  new String[]{"viewport"});
        easyInvoker.addContextMenuItem("linkageQuery", ResManager.loadKDString("联查明细", "AbstractReportProcessPlugin_30", "epm-emr-formplugin", new Object[0]),  new String[]{"viewport"});
        easyInvoker.addContextMenuItem("showCellInfo",ResManager.loadKDString("维度及字段信息", "AbstractReportProcessPlugin_0", "epm-emr-formplugin", new Object[0]), new String[] { "viewport" });
        //扩展右键菜单
        RightClickMenuHelper.addExtContextMenuItems(easyInvoker);
        easyInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
        easyInvoker.startToInvoke();
        SpreadClientInvoker.invokeSetSingleSpreadParams(this.getClientViewProxy(), getSpreadKey(), "useExcelCellsFormat", true);
    }
    /** 
    * 联查追溯 
    */
    public void openDataTrace(){
    	ReportDataTraceHelper.openDataTrace(this);
    }
    
    /**
     * 卡片式追溯
     */    
    public void cardTrace(){
    	ReportDataTraceHelper.cardTrace(this);
    }
    
    /** 
     * 联查单据或报表
     */
    public void linkageQuery(){
    	ReportLinkageQueryHelper.linkageQuery(this);
    }
    
    /**
	 * 展示单元格维度成员明细
	 */
	public void showCellInfo() {
		CellInfo cellInfo = getSelCellInfo();
		// Only cells that are multi-dimensional or relation cells have member details to show.
		if (!cellInfo.isMDCell() && !cellInfo.isRelation()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		} 
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("epbs_crossdiminfo");
		formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractReportProcessPlugin_0", "epm-emr-formplugin", new Object[0]));
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showmessage", cellInfo.getAllDimMemberMessage());
		this.getView().showForm(formparam);
	}
	
	protected void addOneMeniItem(SpreadEasyInvoker invoker) {
		//预留扩展菜单
	}
    
	protected void initSpreadListener() {
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE,this::beforeUpdateCellValue);
		this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT,this::invokeCellSelect);
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE,this::afterUpdateCellValue);
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, this::beforeMulUpdateCellValue);
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, this::afterMulUpdateCellValue);
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, this::beforeUpdateCellFormula);
	}
	
    public void beforeUpdateCellFormula(NotifyEvent e) {
    	//输入公式即标记报表已修改
    	this.setModified(true);
    }
    
    public void beforeMulUpdateCellValue(NotifyEvent e) {
    	getCellUpdateService().beforeMulUpdateCellValue(e);
	}

	public void afterMulUpdateCellValue(NotifyEvent notifyEvent) {
		// Queued float commands are sent even when the event was cancelled. Only the range locking
		// depends on the event not being cancelled and the report being editable.
		this.getFloatService(false).startToInvoke();
		//如果被取消，则不对单元格进行处理
		if (!notifyEvent.isCancel() && this.getCurTabReportStatus().isAllowEditReport()) {
			FloatLogicHelper.getRangeByCommands(getSheetManager(), notifyEvent).forEach(m -> lockRangModel(m));
		}
    }

	public void beforeUpdateCellValue(NotifyEvent e) {
	}

	protected void afterUpdateCellValue(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		int r=cell.getRow();
		int c=cell.getCol();
    	FloatCellInfo floatCellInfo = this.getSheetManager().getFloatCellInfo(r, c);
    	// A dimension field's text is looked up as a member. Text that matches no member is
    	// dropped (val becomes null), so the fallback member below carries a null number, not the
    	// typed text.
    	if (FloatCellInfo.isDimField(floatCellInfo)) {
    		String dimNum = floatCellInfo.getDimNum();
    		String fieldNum = floatCellInfo.getFieldNum();
    		String rangeId = floatCellInfo.getIDataAreaSetting().getAreaRangeId();
    		Object val = this.getEffectiveSheet().getCell(r, c).getValue();
    		List<IDimMember> members = new ArrayList<>(16);
			if (val != null) {
				IDimMember member = this.getCellUpdateService().getDimMember(rangeId, fieldNum, dimNum, val.toString());
				if (member != null) {
					members.add(member);
				} else {
					val = null;
				}
			}
			if (CollectionUtils.isEmpty(members)) {
				// An empty or unmatched value on a formula cell cancels the update and fills no
				// float members.
				if(val==null && cell.hasFormula()){
					e.setCancel(true);
					return;
				}
				// Without a matched member, one placeholder member of the field's dimension is
				// still passed on. It holds the raw text only when val is still set.
				members = Lists.newArrayList(
						new DimMember(null, val == null ? null : val.toString(), null,FloatLogicHelper.dimNumToIDimension(this.getModelId(), dimNum)));
			}
			fillFloatMembers(members, floatCellInfo,false);
		} else if (FloatCellInfo.isExtField(floatCellInfo)) {
			this.getFloatService(false).updateFloatFieldValues(floatCellInfo, this.getEffectiveSheet().getCell(r, c).getValue());
			cacheSheetManager();
			//更新了数据要改变报表状态
			this.setModified(true);
    	} 
    }
}
