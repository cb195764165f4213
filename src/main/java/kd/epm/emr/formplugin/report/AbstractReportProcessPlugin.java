/*
 * Runs a spreadsheet report editor that can hold several report tabs. Each tab carries a template
 * and a report record. Switching tabs caches the outgoing tab model, loads the target one, pushes
 * its spread JSON to the client, requests an edit mutex and refreshes the data. A refresh runs a
 * fixed pipeline: float expansion, data refresh, formulas, amount units and enum styling. It then
 * queues lock and paging work on a thread service, which callers join with execute4Wait. State
 * needed across events sits in the page cache, and lazy fields (sm, templateModel, ctx) are nulled
 * whenever the tab or record changes. Saving takes two client round trips: spread values are
 * pulled first, then invokeSaveEvent writes OLAP data and the report record.
 */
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
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.service.ReportCheckService;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.serviceHelper.MutexServiceHelper;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.LongUtil;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import java.util.Collections;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.model.Dimension;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import com.google.common.collect.Sets;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.VectorAp;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.PlatformBean;
import kd.epm.emr.business.report.helper.ReportDataHelper;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.business.page.model.VectorElement;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.util.MapUtils;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.emr.business.enums.OlapDataAuditEventEnum;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.report.model.ReportStatusResponse;
import kd.epm.emr.formplugin.report.helper.ExtPluginHelper;
import kd.epm.emr.formplugin.report.helper.ReportStatusHandler;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import java.util.Iterator;
import kd.bos.entity.Tips;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.emr.business.report.multi.IReportTabModelDataProvider;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.business.workbench.report.PublishedMenuHelper;
import kd.epm.emr.common.report.model.ReportModelTypeEnum;
import kd.epm.emr.common.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.formplugin.IPageCacheProxy;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.report.postman.TemplateReportPostman;
import kd.epm.emr.business.report.service.ReportCellInfoService;
import kd.epm.emr.business.template.helper.SpreadJsonHelper;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;

/**
 * Report plugin handling report tab switching, loading and refreshing,
 * and the mutex (edit lock) handling for open reports.
 */
/**
 * 报表加工插件基类
 */
/**
 * @Description 报表处理插件
 */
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
    /**
     * The same text is passed literally as the timing key to logUseTime right after the OLAP save
     * in saveOlapData.
     */
    public static final String MD_DATA_HANDLER_SERVICE_IMPL_SAVE = "MDDataHandlerServiceImpl save";

	//报表缓存
	protected ReportCacheService cacheService;
    
	/**
	 * Resolved lazily by getReportTabInfoManager from cacheService, or created empty when nothing
	 * is cached. Every change must be written back through cacherReportTabManager, or the next
	 * event sees the old tabs.
	 */
	private ReportTabManager manager;
    
	/**
	 * Model of the selected tab. switchTab and cacheDataBeforeSwitchRecord replace it, and
	 * getCurrentTabModel reloads it from cacheService when it is null.
	 */
	protected ReportTabModel currTabModel;
	
	/**
	 * Filled lazily by getTemplateModel from the MULTISHEET_TEMPLATE_MODEL page-cache entry or the
	 * template cache. resetModel2Null clears it so the next tab loads its own template.
	 */
	protected ITemplateModel<T> templateModel;
	
	/**
	 * Sheet manager of the current tab. getSheetManager takes it from the current tab model on
	 * first use and builds its filter view if it has none. It is nulled on tab switch.
	 */
	protected ISheetManager sm;
	
    /**
     * Backs the abstract getReportContext. It is set to null before every reload, record switch or
     * page-member change so the context matches the new selection.
     */
    protected ReportContext ctx;
    
    /**
     * Resolved once per instance by getReportPostman. Sources are tried in order: the page cache,
     * the form parameter, then the publishId mapping.
     */
    protected AbstractReportPostman postman;
    /** 浮动服务 */
    protected AutoFloatServiceImpl floatService;
    /** 刷新服务 */
    protected ReportDataRefreshServiceImpl refreshService;
    /** 保存服务 */
    protected MDDataHandlerServiceImpl dataHandlerService;
    
    /**
     * Batches spread commands for the client. Most callers replace it with getEasyInvoker(true)
     * before a group of commands, then send them with startToInvoke.
     */
    protected SpreadEasyInvoker easyInvoker;
    
    /**
     * Thread service for open-report work. refreshReport queues futures on it, and loadReport,
     * afterSaveReportData and the page-dimension refresh wait on them with execute4Wait.
     */
    protected ReportMultiThreadService rmts;
    
    protected ArticulationCheckReportPluginService chkPluginService;
    
    /**
     * Created once per instance. It receives method references back into this plugin for merging
     * update commands, the multi-update flag and setModified.
     */
    protected ReportCellUpdateService cellUpdateService;
    
    /**
     * Same sign that initAreaValueOrListener excludes when attaching F7 listeners to page
     * elements.
     */
    public static final String RPT_DATA_SELECT = "shortcut_select";
    
    /**
     * In-memory copy of the is_modify page-cache flag. initialize loads it, and it changes only
     * through setModified, which keeps the two in step.
     */
    private boolean isReportModified = false;
    
    /**
     * Record dimensions of the report scheme, in the scheme's order. getRecordDimFromRptScheme
     * fills it lazily and fetches it again while it is empty.
     */
    private LinkedHashMap<String, String> recordDimMap;
	
	public SpreadEasyInvoker getEasyInvoker(boolean isCreate) {
		// Passing true replaces the field with a new batch-mode invoker. Callers do this when they
		// want a fresh batch; with false the existing invoker and whatever it has queued are
		// reused.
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
    	// isCreate rebuilds the service over the current sheet manager, context and tab. Refresh
    	// paths pass true after a switch. Cell-edit handlers pass false so the same instance keeps
    	// collecting commands until startToInvoke.
    	if (floatService == null || isCreate) {
    		this.floatService = new AutoFloatServiceImpl(getSheetManager(),getReportContext(),new AutoFloatInput(this.getCurrentReportTabInfo(), this, this.getPageCache()));
		}
		return floatService;
	}

	public ReportDataRefreshServiceImpl getRefreshService(boolean isCreate) {
		// Rebuilt on request so it binds to the tab that is selected now. clearMDAutoFloatVal and
		// resetAutoFloatVal reuse the existing instance with false.
		if(refreshService == null || isCreate) {
			refreshService = new ReportDataRefreshServiceImpl(true,this.getCurrentReportTabInfo());
		}
		return refreshService;
	}

	public MDDataHandlerServiceImpl getDataHandlerService(boolean isCreate) {
		// A fresh instance per save or clean (isCreate true) binds it to the current report
		// context.
		if(dataHandlerService == null || isCreate) {
			this.dataHandlerService = new MDDataHandlerServiceImpl(getReportContext(), true);
		}
		return dataHandlerService;
	}

	public ReportMultiThreadService getReportMultiThreadService() {
		// Created once with the open-report pool and never replaced, so futures queued during a
		// refresh stay on one instance until execute4Wait or loadReport's finally clears them.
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
        // A new service on every call, bound to the invoker it is given, so its commands join that
        // caller's batch.
        return new AmountUnitConversionService(this.getView(), this.getSheetManager(), easyInvoker, this.getModelId());
    }
	
	/**
	 * @return 浮动成员翻译工作类
	 */
	public FloatMemberDisplayService getFloatMemberDisplayService() {
        // Uses the current invoker without recreating it, so its commands join whatever batch is
        // open.
        return new FloatMemberDisplayService(this.getPageCache(), this.getSheetManager(), this.getEasyInvoker(false), this.getReportContext());
    }
	
	/**
	 * 获取计算器
	 */
	public ReportFormulaCalculator getReportFormulaCalculator() {
		// Replaces the shared invoker first. The calculator and the unit-conversion service it
		// queries then share one new batch; earlier holders of the old invoker are not affected.
		this.easyInvoker = getEasyInvoker(true);
    	return new ReportFormulaCalculator(getReportContext(),this.getSheetManager(),this.getUnitConversionService(easyInvoker).getAmountUnitEnum(this.getPageCache()),this.easyInvoker);
    }
    
    public ReportCellUpdateService getCellUpdateService() {
    	if(cellUpdateService == null){
    		// Built once. The three callbacks let the service merge update commands, toggle the
    		// multi-update flag and mark the report modified through this plugin's own state.
    		this.cellUpdateService = new ReportCellUpdateService(getSheetManager(),getReportContext(),getView(),this::mergeInvokeUpdateValueCommands,this::setMultiUpdateVal,this::setModified);
    	}
		return cellUpdateService;
	}

	@Override
    public void initialize() {
        // The base class must initialise first, because the cache service below needs getPageCache
        // and the subclass tab-model data provider.
        super.initialize();
        cacheService=new ReportCacheService(getPageCache(),getTabModelDataProvider());
        // The is_modify flag survives between requests only in the page cache, so the in-memory
        // copy is restored from it here.
        this.isReportModified = this.isReportModified();
    }
	
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Keys for hide/show toggles, attachment buttons and filter-condition links. All of them
        // are dispatched in click.
        this.addClickListeners(new String[] {"uploadcellatt","uploadreportatt","removeatt","downatt", "hidearea", "showarea", "hideview", "showview", "hidepage", "showpage", "hidefilterdim", "showfilterdim", "hideedit", "showedit","hidecellmsg","showcellmsg", 
        		"hideformula", "showformula", "hidein", "showin", "hideds", "showds", "btn_batchnote", "labapplyfilter", "labcancelfilter", "condvaluedisp"});
        this.addItemClickListeners(new String[] { "toolbarap" });
        // A null tabKey only attaches the tab listener and selects no tab.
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
        // Selection of the annotation tab is handled entirely by the articulation check service.
        reporttab.addTabSelectListener(l->{
        	this.getChkPluginService().annotateTabSelected(l);
        });
    }
    /**
     * 注册页签监听
     */
    private void registerTabListener(String key,String tabKey) {
    	// Attaches the listener only for the basetabap and reporttab keys. Other keys just set the
    	// guard flag.
    	Tab tab = this.getControl(key);
    	if(tab!=null) {
    		// A ThreadCache flag per key keeps repeated calls from registerListener,
    		// handTriggerBaseTabSelect and afterSwitchTabChangeValue from stacking duplicate
    		// listeners while the flag lives.
    		if(!ThreadCache.exists(getPageCacheKeyBySign(key , "registerTabListener"))){
        		if("basetabap".equals(key)){
        			tab.addTabSelectListener(this::baseTabSelected);
        		}else if("reporttab".equals(key)){
        			tab.addTabSelectListener(this::reportTabSelected);
        		}
        		ThreadCache.put(getPageCacheKeyBySign(key , "registerTabListener"), true);
        	}
        	// A non-empty tabKey selects that tab. afterSwitchTabChangeValue relies on this to
        	// replay a tab switch that was held back by the save prompt.
        	if(StringUtils.isNotEmpty(tabKey)) {
        		tab.selectTab(tabKey);
        	}
    	}
    }

   
    private void baseTabSelected(TabSelectEvent e){
    	String tabKey = e.getTabKey();
    	// Remembered so that handTriggerBaseTabSelect reopens the same base tab after a reload.
    	// Only tabapreport loads anything.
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
        // Without data areas, the dimension panels are hidden, the area and business-model combos
        // are disabled, and the active area is cleared.
        List<IDataAreaSetting> areaRanges = this.getSheetManager().getAreaRanges();
        if(!CollectionUtils.isNotEmpty(areaRanges)) {
        	this.setActiveArea(null);
        	this.setVisible(false, new String[] {"flexpanelap811","filterdim","flexpanelap81","viewdim","flexpanelap812","pagedim"});
            this.setEnable(false,new String[]{"dataarea","bizmodel"});
            return;
        }
        // The first area in sheet-manager order is the default selection, before the combo is
        // sorted.
        String areaRange = areaRanges.get(0).getAreaRange();
        this.loadDataAreaComboItems(areaRanges, areaRange, true);
        // With several areas, refreshAreaDesign rebuilds the viewpoint and page panels for the
        // chosen one. With a single area those fields already sit in the common panel built by
        // initPageViewPanel.
        if(!this.hasOneDataArea()){
            this.refreshAreaDesign(areaRange);
        }else {
			//单数据域不用像多数据域那样展示DataSetting需要手动刷新一次
        	this.setActiveArea(areaRange);
        	this.refreshCondFilterPanel(this.getActiveDataAreaSetting());
		}
    }
    /**
     * Acts only on the area whose range equals areaRange and stops after it. An unknown range
     * changes nothing, not even the active area.
     */
    protected void refreshAreaDesign(String areaRange) {
    	boolean hasOneDataArea = this.hasOneDataArea();
        for (IDataAreaSetting dsa : getSheetManager().getAreaRanges()){
            if(!dsa.getAreaRange().equals(areaRange)) continue;
            Area areaView = new Area("viewdim");//行列去除页面维度
            Area pageView = new Area("pagedim");
            // Falls back to an empty Page when none is cached for the view.
            Page page = getPage(this.getView()) == null ? new Page() : getPage(this.getView());
            if(!hasOneDataArea) {
	            //复制一份防止后续被清空
	            List<Area> areaList = new ArrayList<Area>(page.getAreaList());
	            page.getAreaList().clear();
	            //维度信息转换
	            List<String> dims = new ArrayList<>(16);
	            ViewPointDimDomain viewPointDomain=dsa.getFilterView().getViewPointDomain();
	            if(viewPointDomain!=null && CollectionUtils.isNotEmpty(viewPointDomain.getDimensions())) {
	            	// Relation fields are collected by field number, other dimensions by dimension
	            	// number. The same rule is used when addDimF7Display decides where an element
	            	// goes.
	            	viewPointDomain.getDimensions().forEach(d->dims.add(d.isRelationField()? d.getFieldNum():d.getNumber()));
	            }
	            // Viewpoint dimensions pass isLock true, so their elements are read-only. Each of
	            // their numbers is already in dims, so all of them land in areaView.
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
	            	// The freshly built viewdim and pagedim areas replace the old ones rather than
	            	// being duplicated.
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
            break;
        }
    }
    
    protected void setVisibleForAreDesign(Area areaView, Area pageView) {
    	// A panel and its label container are shown only when the area received at least one
    	// element.
    	this.setVisible((CollectionUtils.isNotEmpty(areaView.getElementListList())), new String[] { "flexpanelap81", "viewdim" });
        this.setVisible((CollectionUtils.isNotEmpty(pageView.getElementListList())), new String[] { "flexpanelap812", "pagedim" });
    }
    private void loadDataAreaComboItems(List<IDataAreaSetting> existingAreas, String areaRange, boolean flag) {
        // Stays 0 when no area matches areaRange, which clears the bizmodel field.
        long bizModelId = 0L;
        List<ComboItem> items = new ArrayList<>(16);
        // Returns before touching the model when there are no areas or no selected range, leaving
        // the combos as they were.
        if(CollectionUtils.isEmpty(existingAreas) || StringUtils.isEmpty(areaRange)){
            return;
        }
        for (IDataAreaSetting m : existingAreas) {
            items.add(new ComboItem(new LocaleString(m.getAreaRange()),m.getAreaRange()));
            if(m.getAreaRange().equals(areaRange)){
                 // The business model id comes from the area whose range equals the selection.
                 bizModelId = EpbsModelCacheHelper.get(this.getModelId()).getBizModelByNum(m.getBizModelNum()).getId();
            }
        }
        // flag false keeps the existing combo items and only updates the selected values;
        // propertyChanged uses this when the user picks from the combo.
        if(flag){
            ComboEdit comboEdit = this.getControl("dataarea");
            Comparator<ComboItem> firstComparator = Comparator.comparingInt(c->new RangeModel(c.getValue()).getY_start());
            Comparator<ComboItem> thanComparator = Comparator.comparingInt(c->new RangeModel(c.getValue()).getX_start());
            // Sorted by starting row, then starting column. An area starting at row 3 precedes one
            // starting at row 10 whatever their columns, and two areas on row 3 are ordered left
            // to right.
            items.sort(firstComparator.thenComparing(thanComparator));
            comboEdit.setComboItems(items);
        }
        // Values are set inside the model's beginInit/endInit bracket and only then pushed to the
        // client with updateView.
        this.getModel().beginInit();
        this.getModel().setValue("bizmodel",bizModelId);
        this.getModel().setValue("dataarea",areaRange);
        this.getModel().endInit();
        this.getView().updateView("dataarea");
        this.getView().updateView("bizmodel");
    }
    
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    	
    }
    
    @Override
    public void registerSpreadShortcutKey() {
    	super.registerSpreadShortcutKey();
        // Each registered name matches a public method of this class (reportDataSave,
        // showCellInfo, askForceReleaseMutex, registerRightClickMenu, diffCellValues), bound to
        // the given key letter.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "reportDataSave", "D", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "showCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "askForceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "registerRightClickMenu", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "diffCellValues", "I", true, true, true);
    }
    
    protected void setSpreadCommonStyle(){
    	// A fresh invoker collects all context-menu items, and startToInvoke sends them as one
    	// batch. The final single-spread parameter call goes through SpreadClientInvoker directly.
    	this.easyInvoker = getEasyInvoker(true);
    	// The card-style trace entry depends on a global parameter read with scope 0L; the other
    	// entries are always added.
    	if(ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_ENABLE_CARD_TRACE.getNumber())) {
        	easyInvoker.addContextMenuItem("cardTrace",ResManager.loadKDString("卡片式数据追溯", "AbstractReportProcessPlugin_20", "epm-emr-formplugin", new Object[0]),  new String[]{"viewport"});
        }
        // Menu item ids match the public methods openDataTrace, linkageQuery and showCellInfo
        // below, and cardTrace above.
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
		// Only cells that are multidimensional or relation cells carry dimension details. Any
		// other selection gets a tip and no dialog.
		if (!cellInfo.isMDCell() && !cellInfo.isRelation()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的维度组合单元格。", "AbstractReportProcessPlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		} 
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("epbs_crossdiminfo");
		formparam.setCaption(ResManager.loadKDString("维度及字段信息", "AbstractReportProcessPlugin_0", "epm-emr-formplugin", new Object[0]));
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		// The full dimension-member text of the cell is handed to the modal form as a custom
		// parameter.
		formparam.setCustomParam("showmessage", cellInfo.getAllDimMemberMessage());
		this.getView().showForm(formparam);
	}
	
	protected void addOneMeniItem(SpreadEasyInvoker invoker) {
		//预留扩展菜单
	}
    
	protected void initSpreadListener() {
		// Before-hooks can cancel an edit or prepare state. After-hooks handle float filling,
		// locking and the status bar.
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
    	// Delegates pasting or multi-cell input preparation to the cell update service.
    	getCellUpdateService().beforeMulUpdateCellValue(e);
	}

	public void afterMulUpdateCellValue(NotifyEvent notifyEvent) {
		// Float commands queued during the multi-cell update are sent first, even when the event
		// was cancelled.
		this.getFloatService(false).startToInvoke();
		//如果被取消，则不对单元格进行处理
		if (!notifyEvent.isCancel() && this.getCurTabReportStatus().isAllowEditReport()) {
			FloatLogicHelper.getRangeByCommands(getSheetManager(), notifyEvent).forEach(m -> lockRangModel(m));
		}
    }

	public void beforeUpdateCellValue(NotifyEvent e) {
	}

	/**
	 * For dimension fields in a float, the text typed in the sheet model is turned into a
	 * dimension member. For extension fields, the float field values are updated and the report is
	 * marked modified.
	 */
	protected void afterUpdateCellValue(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		int r=cell.getRow();
		int c=cell.getCol();
    	FloatCellInfo floatCellInfo = this.getSheetManager().getFloatCellInfo(r, c);
    	if (FloatCellInfo.isDimField(floatCellInfo)) {
    		String dimNum = floatCellInfo.getDimNum();
    		String fieldNum = floatCellInfo.getFieldNum();
    		String rangeId = floatCellInfo.getIDataAreaSetting().getAreaRangeId();
    		// Reads the value from the server-side sheet model for that cell, not from the event.
    		Object val = this.getEffectiveSheet().getCell(r, c).getValue();
    		List<IDimMember> members = new ArrayList<>(16);
			if (val != null) {
				// Text that matches no member of the dimension in this area yields null, and the
				// value is then treated as cleared.
				IDimMember member = this.getCellUpdateService().getDimMember(rangeId, fieldNum, dimNum, val.toString());
				if (member != null) {
					members.add(member);
				} else {
					val = null;
				}
			}
			if (CollectionUtils.isEmpty(members)) {
				// A formula cell whose result matches no member cancels the event rather than
				// emptying the float header.
				if(val==null && cell.hasFormula()){
					e.setCancel(true);
					return;
				}
				// Placeholder member with null id, carrying the typed text or null. Typing unknown
				// text therefore clears the float member; typing a known number keeps that member.
				members = Lists.newArrayList(
						new DimMember(null, val == null ? null : val.toString(), null,FloatLogicHelper.dimNumToIDimension(this.getModelId(), dimNum)));
			}
			// isOther is false, so fillFloatMembers neither flushes nor locks; the edit pipeline
			// does that.
			fillFloatMembers(members, floatCellInfo,false);
		} else if (FloatCellInfo.isExtField(floatCellInfo)) {
			this.getFloatService(false).updateFloatFieldValues(floatCellInfo, this.getEffectiveSheet().getCell(r, c).getValue());
			// The sheet manager is flagged for caching so the changed float field value survives
			// the request.
			cacheSheetManager();
			//更新了数据要改变报表状态
			this.setModified(true);
    	} 
    }

    /**
     * Memo for getReportRecordDimensions. It is nulled by resetModel2Null and
     * updateReportRecordDimensions so that a fresh copy is taken from the cache.
     */
    private Map<String, ReportRecordDimMember> reportRecordDimMemberMap;
	
    protected void invokeCellSelect(NotifyEvent e) {
        // Every cell selection refreshes the status bar and lets subclasses react through
        // updatePagingFloat.
        setReportStatusBar(e);
    }

    /**
     * The event is not read, so callers such as updateReportStatus and saveReportRecord pass null.
     */
    protected void setReportStatusBar(NotifyEvent e) {

        CellInfo cellInfo = getSelCellInfo();
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(cellInfo.getRCDimMemberMessage());
        // Reports opened from a query show only the cell name, no status.
        if (!isFromQuery()) {
            statusBarModel.setStatus(getCurTabReportStatus().text());
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);

        updatePagingFloat(cellInfo);
    }

    protected void updatePagingFloat(CellInfo cellInfo) {
    }

    public CellInfo getCellInfo(int r, int c) {
        // A new CellInfo is built on each call from the current sheet manager and context; nothing
        // is cached.
        return new CellInfo(r, c, getSheetManager(), getReportContext(), true);
    }

    public CellInfo getSelCellInfo() {

        return getCellInfo(getSelectorStartRow(), getSelectorStartCol());

    }


    public void beforeReportTabSelected(String readyTabKey) {

    }


    /**
     * Switches report tabs. The open-report lock is held for the whole switch and released in
     * finally, even on early return or error. Errors are rethrown through throwException with a
     * generic message unless they are KDExceptions.
     */
    public void reportTabSelected(TabSelectEvent evt) {
        long start = System.currentTimeMillis();
        try {
            //set report lock tag
            lockOrUnLockReport(true);
            String tabKey = evt.getTabKey();
            // With unsaved changes, the target key is parked in tabkey_ready and the user is asked
            // to save. dealChangeConfirmCallBack or the save path later replays the switch through
            // afterSwitchTabChangeValue.
            if (isNeedCloseConfirm()) {
                //save current tabkey
                getPageCache().put("tabkey_ready", tabKey);
                String content = ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin");
                showConfirm(content, "change_confirm_tabselect");
                return;
            }

            // Dynamic page controls of the previous tab are reset before anything for the new tab
            // is built.
            resetMultiControlInfo(getView(), getPageCache(), getPage(getView()));

            beforeReportTabSelected(tabKey);

            getPageCache().put("tabkey_selected", tabKey);
            // The selection is saved on the tab info that is still current, before switchTab moves
            // the selection to the target.
            if (getCurrentReportTabInfo() != null && getSpreadSelector(null, false) != null) {
                getCurrentReportTabInfo().setSelectCell(getSelectorStartRow(), getSelectorStartCol());
            }

            // Caches the outgoing model, selects the target and nulls the lazy fields, so
            // loadReport below reads everything from the new tab.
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
            // For this key logUseTime also records the report-open metric with scheme, record and
            // template labels.
            logUseTime(start, "reportTabSelected");
        }

    }

    public void lockOrUnLockReport(boolean isLock) {
        // Query-opened reports are read-only and take no open-report lock.
        if (isFromQuery()) {
            return;
        }
        if (isLock) {
            // The lock is keyed by page id, so two events on the same page serialize while other
            // pages are unaffected.
            EmrDLockUtil.lockOpenReport(getView().getPageId());
        } else {
            EmrDLockUtil.unLockOpenReport(getView().getPageId());
        }
    }


    // ------------------------------ 互斥排他 ------------------------------
    protected void mutexControl() {
        // Query-opened reports never request the edit mutex.
        if (isFromQuery()) {
            return;
        }
        long start = System.currentTimeMillis();

        requestMutex(getMutexKey());

        logUseTime(start, "mutexControl");
    }


    private void lockSheet(boolean isLock) {
        // A fresh invoker queues the sheet lock under the template's display name.
        getEasyInvoker(true).lockSheet(isLock, getTemplateModel().getTemplateBaseInfo().getNameString());
    }

    /**
     * 获取互斥实体
     */
    protected String getMutexEntity() {
        // Entity used to scope the mutex, taken from the mutexisolation form parameter; it may be
        // null when the parameter is absent.
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /*
     * 互斥排他要锁住的key
     */
    public String getMutexKey() {
        List<String> list = new ArrayList<>(16);
        list.add(((ModelBean) getModelCache().getModel()).getShowNumber());
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        // Runs over the record-member map before any number is read, so the key is built from the
        // result.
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
        // A null tab key means the current tab.
        if (tabKey == null) {
            tabKey = getCurrentReportTabInfo().getTabKey();
        }
        // The lock marker is a page-cache entry named "<tabKey>|pageCache_locked". Its presence
        // means this page could not get the mutex and the tab is view-only.
        return getPageCache().get(String.join("|", tabKey, "pageCache_locked")) != null;
    }

    /*
     * 设置报表拆分页签的独占锁状态
     */
    protected void setMutexLock(String tabKey, boolean val) {
        // Same null-key rule as isMutexLock; true writes the marker and false removes it.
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
        // Template number and formatted version joined by a space. The text is reused in the mutex
        // key, operation logs and metrics.
        return String.join(" ",
                getTemplateModel().getTemplateBaseInfo().getNumber(),
                TemplateVersionHelper.formatVersionNumber(getTemplateModel().getTemplateBaseInfo().getVersionNumber()));
    }

    /**
     * 请求互斥的key
     */
    protected boolean requestMutex(String mutexKey) {
        String oldKey = getLocalMutexKey(); // 旧的互斥key
        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        boolean mutex = MutexServiceHelper.request(mutexKey, getMutexEntity(), opDesc) || mutexKey.equals(oldKey);

        if (!mutex) {
            // The old key is released before the tab is flagged locked, because
            // releaseOldMutexLock does nothing on a locked tab.
            releaseOldMutexLock(oldKey);
            // 锁定
            setMutexLock(null, true);
            // Lock details are fetched only to name the holder in a three-second tip.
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
            if (!mutexKey.equals(oldKey)) {
                releaseOldMutexLock(oldKey);
            }
        }
        return mutex;
    }

    protected void releaseOldMutexLock(String key) {
        // Does nothing for an empty key or while the current tab is flagged locked. The stored key
        // is cleared only when it is the one just released.
        if (StringUtils.isNotEmpty(key) && !isMutexLock(null)) {
            easyReleaseMutex(key, false);
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey(null);
            }
        }
    }

    /**
     * Offers a forced unlock only when the current holder is the same user. The Yes answer arrives
     * in confirmCallBack under the id forceReleaseMutex.
     */
    public void askForceReleaseMutex() {
        if (isFromQuery()) {
            return;
        }

        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(getMutexKey(), getMutexEntity(), opDesc);

        if (lockInfo != null) {
            // A lock held by another user, or with no holder id, produces no prompt at all.
            if (lockInfo.get("userid") != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                String callId = "forceReleaseMutex";
                String msg = ResManager.loadKDString("请确认是否强制解锁。", "AbstractReportProcessPlugin_15", "epm-emr-formplugin");
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callId, this));
            }
        }


    }

    /**
     * After a successful forced release the sheet is unlocked and the mutex requested again, which
     * now succeeds and clears the lock marker. Lock control and button permissions are then
     * reapplied to the current state.
     */
    public void doForceReleaseMutex() {
        String mutexKey = getMutexKey();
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

    /**
     * Both paths use the same entity and the operation description used when the mutex was
     * requested.
     */
    public boolean easyReleaseMutex(String id, boolean isForceRelease) {
        String opDesc = ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17", "epm-emr-formplugin");
        return isForceRelease ? MutexServiceHelper.forceRelease(id, getMutexEntity(), opDesc) : MutexServiceHelper.release(id, getMutexEntity(), opDesc);
    }

    public void pageRelease(EventObject e) {
        // On page release, each tab gives up the mutex key stored for it.
        releaseAllMutex();
    }

    private void releaseAllMutex() {
        // Visits each tab held by the manager, selected or not.
        getReportTabInfoManager().getTabs().forEach(tab -> {
            releaseOneMutexByTab(tab);
        });
    }

    /**
     * Releases the mutex key stored for one tab. The cache entry is found by a number: the tab's
     * main-dimension member in sort-by-template mode, otherwise the template number. Query pages
     * return before touching the cache, and locked tabs keep their entry because they never held
     * the mutex.
     */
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
                // Outside sort-by-template mode the tab's template is loaded from the template
                // cache to get its number.
                ITemplateModel<T> template = TemplateCacheHelper.get(getModelId(), LongUtil.toLong(tabInfo.getTemplateId()));
                number = template.getTemplateBaseInfo().getNumber();
            }

            if (isFromQuery()) {
                return;
            }
            String mutexKey = getMutexCacheKey(number);
            String mutexHolders = getMainOrParentView().getPageCache().get(mutexKey);
            if (StringUtils.isNotEmpty(mutexHolders) && !isMutexLock(tabInfo.getTabKey())) {
                easyReleaseMutex(mutexHolders, false);
                // The entry is removed after release so a later call does not release the same key
                // twice.
                getMainOrParentView().getPageCache().remove(mutexKey);
            }
        }
    }

    // 每页报表存储着当前处于互斥排他状态的key和关闭页面时需要马上解锁的key
    protected String getLocalMutexKey() {
        // Mutex keys live in the main or parent view's page cache under this page's id plus the
        // lock number, so entries from different report pages do not collide.
        return getMainOrParentView().getPageCache().get(getMutexCacheKey(getMutexLockNumber()));
    }

    private String getMutexCacheKey(String number) {
        // Example: page id p1 and number T001 give the cache key "p1T001pageCache_oldMutexKey".
        return getView().getPageId() + number + "pageCache_oldMutexKey";
    }

    protected IFormView getMainOrParentView() {
        // Prefers the main view and falls back to the parent view.
        IFormView formView = getView().getMainView();
        if (formView == null) {
            formView = getView().getParentView();
        }
        return formView;
    }

    // Stores the mutex key in the page cache of the main or parent view
    protected void setLocalMutexKey(String mutexKey) {
        // A null key removes the entry; any other key overwrites it.
        String mutexCacheKey = getMutexCacheKey(getMutexLockNumber());
        if (mutexKey == null) {
            getMainOrParentView().getPageCache().remove(mutexCacheKey);
        } else {
            getMainOrParentView().getPageCache().put(mutexCacheKey, mutexKey);
        }
    }

    private String getMutexLockNumber() {
        String number;
        // Same rule as releaseOneMutexByTab, read from the current tab. Sort-by-template mode
        // expects the current record members to contain the main dimension.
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
        Tab tab = (Tab) getControl("basetabap");
        // Restores the base tab the user last chose, defaulting to tabapreport.
        if (StringUtils.isNotEmpty(getPageCache().get("basetabap_select"))) {
            tabselect = getPageCache().get("basetabap_select");
        }
        tab.selectTab(tabselect);
        tab.activeTab(tabselect);
        tab.click();
    }


    /**
     * Order matters. The outgoing model is cached while the lazy fields still point at the old
     * tab. The target is then selected and loaded, and the fields are nulled so they reload from
     * the new model.
     */
    protected void switchTab(String targetTabKey) {
        cacheCurrentTabModel();
        getReportTabInfoManager().setSelectReportTabInfo(targetTabKey);
        initCurrentTabModel(targetTabKey);
        resetModel2Null();
        cacherReportTabManager();
    }


    protected void resetModel2Null() {
        // Lazy fields and the cached template model are dropped, so getters reload them for
        // whichever tab is selected next.
        this.templateModel = null;
        this.sm = null;
        this.ctx = null;
        this.reportRecordDimMemberMap = null;
        getPageCache().remove("MULTISHEET_TEMPLATE_MODEL");
    }

    protected void initCurrentTabModel(String tabKey) {
        // The sheet manager of the cached model is reinitialised before the tab is used.
        ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
        this.currTabModel = cacheService.getReportTabModel(tab);
        this.currTabModel.reInitSheetManager();
    }

    protected ReportTabModel getCurrentTabModel() {
        // The page cache is reattached on every call because the model may come from a serialized
        // copy.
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
        // Without a model, a selected tab or a sheet manager there is nothing to store.
        if (this.currTabModel == null) {
            return;
        }
        if (getCurrentReportTabInfo() == null || getSheetManager() == null) {
            return;
        }

        // The live sheet manager and template are copied into the model before caching, so edits
        // made through the lazy fields are kept.
        getCurrentTabModel().setSheetManager(getSheetManager());
        getCurrentTabModel().setTemplateModel(getTemplateModel());

        cacheService.cacheReportTabModel(getCurrentTabModel());

    }


    /**
     * Loads the selected tab's report; the step order matters. mutexControl must run before
     * refreshReport, because the lock pass queued there reads the mutex marker. The base-tab click
     * needs the page panel built by initPageViewPanel.
     */
    protected void loadReport() {

        long start = System.currentTimeMillis();

        try {
            // The context is rebuilt for the tab being loaded.
            ctx = null;
            ReportUserMemoryService.initUserMemory(this::initUserMemoryBean, getPageCache(), "template", getTemplateId(), getPageSource());
            initPageViewPanel();
            setReportSpreadJson();
            mutexControl();
            handTriggerBaseTabSelect();
            refreshReport();
            getChkPluginService().showChkSplitContainer(false);
            // Waits for the lock and paging futures queued by refreshReport before user memory is
            // saved.
            getReportMultiThreadService().execute4Wait();
            if (PageSourceEnum.isSupportUserMemory(getPageSource())) {
                ReportUserMemoryService.saveDimUserMemoryAfterLoadReport(this.getReportAreaDimInfos(), this::getUserMemoryBean, getPageCache(), getLinkKey4DimMem());
            }
        } catch (Throwable ex) {

            String msg = ResManager.loadKDString("报表加载数据出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_25", "epm-emr-formplugin");
            throwException(msg, "loadReport:", ex);

        } finally {
            // Futures are cleared in finally so a failed load does not leave stale tasks for the
            // next execute4Wait.
            getReportMultiThreadService().getFutureList().clear();
            getView().hideLoading();
            logUseTime(start, "loadReport");
        }
    }

    protected void setReportSpreadJson() {
        // The tab's spread JSON and sheet name go to the client before the context menu and
        // options are added.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getSpreadJson());
        SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getTemplateModel().getTemplateBaseInfo().getNameString());
        setSpreadCommonStyle();
    }

    /**
     * 刷新报表
     */
    protected void refreshReport() {
        long start = System.currentTimeMillis();
        if (isNotCompletePageDimMember() || getReportContext() == null) {
            return;
        }

        ReportCheckService reportCheckService = new ReportCheckService(getPageCache(), getReportContext());
        reportCheckService.checkBeforeOpenReport(this.getSheetManager(), this.isFromQuery());

        this.easyInvoker = getEasyInvoker(true);

        //先进行逻辑刷新，再标识特殊格式

        long time = System.currentTimeMillis();

        // Sequence cells are marked only when the sheet has a float area, in their own batch.
        if (getSheetManager().hasFloatAreaRange()) {
            SequenceSettingHelper.markSeqAreaCells(getSheetManager(), false, this.easyInvoker);
            this.easyInvoker.startToInvoke();
            logUseTime(time, "refreshReport after markSeqAreaCells");
        }

        time = System.currentTimeMillis();
        // First enum pass (isMark false) prepares enum values before members are loaded.
        loadEnumStyleCellForReport(null, false, false);//load成员前，初始化枚举取值
        time = logUseTime(time, "refreshReport after loadEnumStyleCellForReport");

        // Only dimensions of the Year and Period types have their filter members translated here.
        getSheetManager().transFilterDimMem(DCLogicHelper.getDimsByDimTypes(getModelId(), new DimTypeEnum[]{
                DimTypeEnum.Year, DimTypeEnum.Period
        }), getReportContext());

        // The calculator replaces the shared invoker, and float expansion runs after formulas have
        // been evaluated once.
        getReportFormulaCalculator().doCalculate(false);
        // 浮动表逻辑处理
        getFloatService(true).autoFloat();

        time = logUseTime(time, "refreshReport after autoFloat");

        // Data is refreshed for all areas (area argument null), then auto-float values held for MD
        // areas are cleared from the page cache.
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
        // Values written by the refresh itself are not user edits, so the modified flag is reset.
        setModified(false);

        //刷新后标识特殊格式
        loadEnumStyleCellForReport(null, true, false);
        time = logUseTime(time, "refreshReport after loadEnumStyleCellForReport");

        // The refreshed sheet manager is stored in the tab model before the asynchronous tasks
        // read it.
        cacheSheetManager();

        //浮动表设置点击事件
        setFloatF7Cell();
        time = logUseTime(time, "refreshReport after setFloatF7Cell");

        MarkSpecialCellHelper.dealSpecialCells(getView(), getSpreadKey(), getSheetManager(), true, false);

        logUseTime(time, "refreshReport after dealSpecialCells");

        // Lock control and permission checks run as a future. Callers must call execute4Wait to
        // make sure they finish.
        getReportMultiThreadService().addFuture(() -> {

            long time3 = System.currentTimeMillis();
            doLockControl(null, false);
            hasPerm(true, false, false);

            cacheSheetManager();
            logUseTime(time3, "refreshReport after lock");
            return true;
        });

        // Paging runs as a second future, in parallel with the lock task.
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

    //加载枚举风格
    private void loadEnumStyleCellForReport(RangeModel rangeModel, boolean isMark, boolean isFromFloat) {
        //报表查询不让放开权限
        if (isFromQuery()) {
            // Query-opened reports skip enum handling so that no cells are opened for editing.
            return;
        }

        ReportEnumCellService.loadEnumStyleCellForReport(getEasyInvoker(true), getSheetManager(), getReportContext(), rangeModel, isMark, isFromFloat);
        // When the marking pass finds the mdtft ThreadCache flag, the flag is removed and a tip is
        // shown once.
        if (isMark && ThreadCache.exists("mdtft")) {
            ThreadCache.remove("mdtft");
            getView().showTipNotification(ResManager.loadKDString("已自动清除数据类型不符的数据，请检查。", "AbstractReportProcessPlugin_2", "epm-emr-formplugin", new Object[0]));
        }

    }

    //锁定解锁
    protected void doLockControl(RangeModel rangeModel, boolean isNeedClearVal) {
        boolean isLockAll = this.isMutexLock(null);
        boolean lockSheet = ReportParmProvider.isLockSheet(getSheetManager().getSheet()) || !this.getUnitConversionService(this.getEasyInvoker(false))
                .isYuan(getPageCache(), false);
        ReportLockService reportLockService = getReportLockService(lockSheet || isLockAll || isFromQuery(), rangeModel, isNeedClearVal);
        reportLockService.doLockControl();
        if (isLockAll || lockSheet || isFromQuery()) {
            // 互斥控制，把sheet都禁用解锁
            this.lockSheet(true);
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        String lockMessage;
        if (this.isMutexLock(null)) {
            lockMessage = ResManager.loadKDString("报表互斥锁定，不可编辑，请先解锁或退出重新打开报表。", "AbstractReportProcessPlugin_6",
                    "epm-emr-formplugin", new Object[0]);
        } else {
            ReportLockService reportLockService = this.getReportLockService(false, null, false);
            lockMessage = reportLockService.getLockMessage(getEffectiveSheet().getCell(row, col), false);
            if (StringUtils.isEmpty(lockMessage)) {
                // With a sheet-lock parameter but no cell-specific reason, the single cell is
                // unlocked instead of showing a tip.
                if (ReportParmProvider.isLockSheet(getEffectiveSheet())) {
                    this.easyInvoker = this.getEasyInvoker(true);
                    this.easyInvoker.unlockCell(row, col, 1, 1);
                    this.easyInvoker.startToInvoke();
                    return;
                } else if (isFromQuery()) {
                    lockMessage = ResManager.loadKDString("报告查询打开的报表，不可编辑。", "AbstractReportProcessPlugin_33",
                            "epm-emr-formplugin", new Object[0]);
                } else if (!this.getUnitConversionService(this.getEasyInvoker(false)).isYuan(getPageCache(), false)) {
                    lockMessage = ResManager.loadKDString("当前报表的金额单位不是元表，不可编辑。",
                            "AbstractReportProcessPlugin_34", "epm-emr-formplugin", new Object[0]);
                } else {
                    lockMessage = ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractReportProcessPlugin_18",
                            "epm-emr-formplugin", new Object[0]);
                }
            }
        }
        this.getView().showTipNotification(lockMessage);
    }

    /**
     * A new service on every call with a fresh invoker, scoped to the template's business domain
     * and group. A null range leaves the service's own default range.
     */
    public ReportLockService getReportLockService(boolean isOnlyNoPerm, RangeModel rangeModel, boolean isNeedClearVal) {
        ReportLockService reportLockService = new ReportLockService(getReportContext(), getSheetManager(),
                getEasyInvoker(true));
        reportLockService.setBizDomainId(getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
        reportLockService.setTemplateGroupId(getTemplateModel().getTemplateBaseInfo().getGroup());
        reportLockService.setOnlyNoPerm(isOnlyNoPerm);
        if (rangeModel != null) {
            reportLockService.setRangeModel(rangeModel);
        }
        reportLockService.setNeedClearVal(isNeedClearVal);
        return reportLockService;
    }

    /**
     * Fills chosen members into a float and returns the range it changed. isOther true (F7 and
     * fill-back paths) sends the float commands and locks that range at once. With false the
     * caller's edit pipeline does both.
     */
    public void fillFloatMembers(List<IDimMember> members, FloatCellInfo floatCellInfo, boolean isOther) {
        // The report context is first aligned with the float cell's data area.
        TranNumberHelper.updateReportContext(getSheetManager(), floatCellInfo.getIDataAreaSetting(), getReportContext());
        RangeModel rangeModel = getFloatService(false).fillFloatMembers(members, floatCellInfo, isMultiUpdateVal());
        if (isOther) {
            getFloatService(false).startToInvoke();
            lockRangModel(rangeModel);
        }
    }

    public void lockRangModel(RangeModel rangeModel) {
        // A null range means nothing was filled, so no styling, locking or modified flag happens.
        if (rangeModel != null) {
            // 加载枚举样式-加载锁定-加载标注-缓存
            loadEnumStyleCellForReport(rangeModel, false, true);
            doLockControl(rangeModel, true);
            loadEnumStyleCellForReport(rangeModel, true, true);
            cacheSheetManager();
            setModified(true);
        }
    }

    public boolean isNotCompletePageDimMember() {
        // Always false here; subclasses return true to stop refreshes until every page dimension
        // has a member.
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A new data-area choice keeps the combo items, rebuilds the area panels and selects that
        // range in the spread.
        if ("dataarea".equals(name)) {
            loadDataAreaComboItems(getSheetManager().getAreaRanges(), (String) e.getChangeSet()[0].getNewValue(), false);
            // 设计器联动刷新
            refreshAreaDesign((String) e.getChangeSet()[0].getNewValue());

            // 重新加载选中数据区
            RangeModel rangeModel = new RangeModel((String) e.getChangeSet()[0].getNewValue());
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(),
                    getSpreadKey(),
                    SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(),
                            rangeModel.getX_start(),
                            rangeModel.getRowSize(),
                            rangeModel.getColSize()));

        } else if ("bizmodel".equals(name)) {

            // do nothing

        } else if (!"condfield".equals(name) && !"condvaluedisp".equals(name)) {

            // 当页面维度成员切换逻辑
            doDimMemberChangeLogic(e);

        } else {

            // Condition edits are cached per data area right away so switching areas keeps them.
            filterCondPropertyChanged(e);
            cacheFilterCondSetting();

        }
    }

    protected void filterCondPropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "condfield": {
                // Condition fields whose value begins with dim are dimensions. They get the
                // memrange operator, locked; other fields get in and stay editable.
                boolean isDim = newValue != null && newValue.toString().startsWith("dim");
                getView().setEnable(!isDim, row, "cond");
                // The operator is set and both value columns cleared inside the init bracket, so
                // stale values from the previous field do not survive.
                getModel().beginInit();
                getModel().setValue("cond", isDim ? "memrange" : "in", row);
                getModel().setValue("condvaluedisp", null, row);
                getModel().setValue("condvalue", null, row);
                getModel().endInit();
                getView().updateView("entryentity_filtercond", row);
            }
            break;
            case "condvaluedisp":
                // Emptying the display text also drops the stored value.
                if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String) newValue))) {
                    getModel().setValue("condvalue", null, row);
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Added or deleted filter rows are cached for the active area.
        if ("addcond".equals(operateKey) || "delcond".equals(operateKey)) {
            cacheFilterCondSetting();
        }
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        // The field key is read but not used.
        cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        // The row is stored as text. clickCondValueDisp and condvaluedispCallBack parse it, so a
        // cell click must happen before the value dialog opens.
        getPageCache().put("currentIndexRow", row + "");
    }

    /**
     * Opens the value picker for the filter row last clicked. Dimension fields get a multi-select
     * member F7 limited by relation and float scopes. Relation fields without a dimension get a
     * text dialog. Anything else opens nothing.
     */
    protected void clickCondValueDisp() {
        // parseInt throws when no row has been stored yet.
        int rowIndex = Integer.parseInt(getPageCache().get("currentIndexRow"));
        String condfield = (String) getModel().getValue("condfield", rowIndex);
        String condvalue = (String) getModel().getValue("condvalue", rowIndex);

        IDataAreaSetting areaSetting = getActiveDataAreaSetting();
        if (areaSetting != null && condfield != null) {
            String dimNum = CondFilterHelper.getDimNumberFromCondField(condfield); // 列名称对应的维编码

            MemberF7Parameter f7Param = null;
            if (StringUtils.isNotEmpty(dimNum)) {
                f7Param = getTemplateMemberService().getMemberF7Parameter(dimNum);
                f7Param.setEnableView(true);
                f7Param.setMultiSelect(true);
                f7Param.setShowCustomProperty(true);
                f7Param.setShowTextAndTimeProp(true);
                // The selection is kept when the user changes the view inside the F7.
                f7Param.setClearSelectWhenChangeView(false); // 切换方案时不清空原先已选成员
            }

            List<QFilter> qFilters = new ArrayList<>(16);
            List<Long> viewIds = new ArrayList<>(16);
            BizModelFieldBean fb = null;

            // # 关联取数  添加对应的链接关联
            if (areaSetting.isRelation()) {
                String fieldNum = CondFilterHelper.getFieldNumberFromCondField(condfield);
                String relationModel = areaSetting.getRelationAreaInfo().getRelationModel();
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(relationModel);
                IPageDimensionEntry pe = areaSetting.getRelationAreaInfo().getPageDimensionEntry(fieldNum); // 维度字段映射关系

                fb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
                // Only relation fields bound to a dimension get member filters.
                if (fb != null && IDUtils.isNotNull(fb.getDimensionId())) {
                    if (pe != null && CollectionUtils.isNotEmpty(pe.getMembers())) {
                        qFilters.add(addMemberRangeFilter(pe));
                        viewIds = SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, pe.getMembers());
                    }
                    addRelationDimFilter(relationModel, fieldNum, qFilters, viewIds);
                }
            }

            // # 常规取数  设置类目范围
            if (dimNum != null && !areaSetting.isRelationListMode()) {
                QFilter floatRangeFilter = null;
                Set<Long> floatRangeViewIds = new HashSet<>();
                for (IFloatInfo floatInfo : areaSetting.getRowColFloatInfos()) {
                    for (IScopeInfo scopeInfo : floatInfo.getPartition().getRowColScopeInfos()) {
                        IRowColDimensionEntry entry = scopeInfo.getRowColDimensionEntry();
                        if (entry == null || !scopeInfo.isFloat() || !dimNum.equals(entry.getDimension().getNumber())) {
                            continue;
                        }
                        try {
                            if (floatRangeFilter == null) {
                                floatRangeFilter = addMemberRangeFilter(entry);
                            } else {
                                floatRangeFilter.or(addMemberRangeFilter(entry));
                            }
                        } catch (KDBizException e) {
                            log.info("clickCondValueDisp" + e.getMessage());
                        }
                        floatRangeViewIds.addAll(SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, entry.getMembers()));
                    }
                }
                if (floatRangeFilter != null) {
                    qFilters.add(floatRangeFilter);
                }
                viewIds.addAll(floatRangeViewIds);
            }

            if (f7Param != null) {
                // # 成员视图过滤条件配置
                SpreadMemberHelper.addViewQFilterForF7Param(f7Param, qFilters, viewIds, true);

                // # 设置F7回显数据
                if (StringUtils.isNotEmpty(condvalue)) {
                    // The earlier selection is restored from the base64 MultiF7Result that
                    // condvaluedispCallBack stored.
                    f7Param.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(
                            (MultiF7Result) SerializationUtils.deSerializeFromBase64(condvalue)));
                }
                NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, "condvaluedisp"));
            } else if (fb != null) {

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("emr_multivalueset");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption(fb.getNameString());
                formShowParameter.setCustomParam("txtvalue", condvalue);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "condvaluedisp"));
                getView().showForm(formShowParameter);

            }

        }

    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Double-click is handled the same as a single click.
        cellClick(cellClickEvent);
    }

    /**
     * 当切换了页面维度成员, 需要处理的业务逻辑
     */
    protected void doDimMemberChangeLogic(PropertyChangedArgs e) {

        String sign           = e.getProperty().getName();
        ReportAreaDimInfo areaDimInfo = getReportAreaDimInfo(sign);

        // Controls not in the cached area dimension info are ignored.
        if (areaDimInfo == null) { // 未找到对应的区域维度信息
            return;
        }

        // Relation fields are identified by field number, others by dimension number.
        String dimOrFieldNum = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
        if (dimOrFieldNum == null) {
            return;
        }

        DynamicObject memberDyo = (DynamicObject) e.getChangeSet()[0].getNewValue(); // 当前成员

        // 目前不能设置为空
        if (memberDyo == null) {
            // Clearing is not allowed. The old member is put back inside the init bracket with
            // dataChanged reset, so the rollback itself is not a change.
            memberDyo = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (memberDyo != null) {
                getModel().beginInit();
                getModel().setDataChanged(false);
                this.setValue(e.getProperty().getName(), memberDyo.get("id"));
                getModel().endInit();
                this.getView().updateView(e.getProperty().getName());
            }
            return;
        }

        // 记忆当前视图下最后选择的维度成员
        rememberPageViewDimFilter(areaDimInfo, ReportRecordDimMember.loadDynamicObject(memberDyo));

        // 处理报表记录维度变化
        if (doReportRecordDimChangeLogic(memberDyo, areaDimInfo)) {
            // A record-dimension switch has already reloaded everything, so the page-dimension
            // refresh is skipped.
            return;
        }

        // 其他自定义维度变化的
        doPageDimChangeLogic(memberDyo, areaDimInfo);

    }


    /**
     * 当切换页面维度成员, 需要处理的业务逻辑. 没有重新执行时, 才调用此方法.
     */
    protected void doPageDimChangeLogic(DynamicObject memberDyo, ReportAreaDimInfo areaDimInfo) {

        String dimOrFieldNum = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();

        // # 重设常规取数过滤器
        setDynaFilter2SpreadFilter(memberDyo, areaDimInfo);

        // # 1. 缓存选择的成员
        areaDimInfo.setDimMember(ReportRecordDimMember.loadDynamicObject(memberDyo));
        cacheSingleAreaDimInfo(areaDimInfo);
        this.ctx = null;

        // # 2. 构建数据后, 进行刷新数据
        if (!DCLogicHelper.getDimsByDimTypes(getModelId(), new DimTypeEnum[]{DimTypeEnum.Year, DimTypeEnum.Period}).contains(dimOrFieldNum)) {
            getSheetManager().transFilterDimMem(dimOrFieldNum, getReportContext());
        } else {
            getSheetManager().transYearOrPeriodVarView(dimOrFieldNum, memberDyo.getString("view.number"));
        }
        cacheSheetManager();

        // 强制刷新所有区域
        if (areaDimInfo.isCommonPage()) {
            PagingService.cacheMultiAreaPageResult(getPageCache(), null, null);
            refreshReport();
            // 等待刷新完成
            getReportMultiThreadService().execute4Wait();
        } else {
            refreshSingleDataArea(getActiveDataAreaSetting(), null);
        }
    }

    /**
     * 处理报告和虚拟报表变化的参数修改逻辑
     *
     * @return true - 修改了报告或虚拟报表, 并重新加载报表
     */
    protected boolean doReportRecordDimChangeLogic(DynamicObject memberDyo, ReportAreaDimInfo areaDimInfo) {

        String  dimOrFieldNum    = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
        boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
        boolean isReportRecordDim = false;

        // # 是否是报告与虚拟报表参数变化, 仅仅针对普通页面区域
        if (areaDimInfo.isCommonPage() && !isNewCreateField && isReportPropertyChanged(dimOrFieldNum)) {
            // 清空原区域数据结果
            PagingService.cacheMultiAreaPageResult(getPageCache(), null, null);

            // 切换虚拟报表或报告
            if (switchReportRecord(dimOrFieldNum, memberDyo)) {
                try {
                    loadReport();
                    isReportRecordDim = true;
                } catch (KDBizException ex) {
                    this.getView().showTipNotification(ex.getMessage());
                    isReportRecordDim = true;
                }
            }
        }

        return isReportRecordDim;
    }

    /**
     * Refreshes one data area with the same steps as refreshReport, scoped to its range. Lock
     * control here runs synchronously, and the final execute4Wait joins any futures already
     * queued.
     */
    protected void refreshSingleDataArea(IDataAreaSetting dsa,AreaPageResult areaPageResult){
        if(isNotCompletePageDimMember() || getReportContext() == null){
            return;
        }
        // Areas whose fixed dimensions are not all filled are left untouched.
        if(!dsa.isCompleteFixDim()){
            return;
        }
        //检查是否可以打开报表
        new ReportCheckService(getPageCache(),getReportContext()).checkBeforeOpenReport(this.getSheetManager(), isFromQuery());

        easyInvoker = this.getEasyInvoker(true);

        //先标示子序号设置维度
        if(dsa.isRelation() || dsa.hasFloat(true) || dsa.hasFloat(false)){
            SequenceSettingHelper.markSeqAreaCells(getSheetManager(), false, easyInvoker);
            easyInvoker.startToInvoke();
        }

        //设置区域单元格枚举样式
        this.loadEnumStyleCellForReport( new RangeModel(dsa.getAreaRange()), false,false);

        //清除浮动关联数据
        this.getFloatService(true).clearFloatRelationData(dsa);
        // 浮动列、行
        this.getFloatService(true).autoFloat(dsa, areaPageResult);
        // 刷新数据区域
        if (!dsa.isRelation() && (FloatTypeEnum.ROWCOL!=(dsa.getFloatOnWhere()))) {
            this.getRefreshService(true).reflesh(this.getSheetManager(), dsa, this.getReportContext());
        }

        //清除子序号浮动解析的数据
        getRefreshService(false).clearMDAutoFloatVal(dsa, getPageCache());

        this.cacherReportTabManager();

        // The no-report flag (empty report id) is passed when hiding float rows or columns with no
        // data.
        this.getFloatService(true).clearNoDataRowOrColsForFloat(dsa,IDUtils.isEmptyObj(getReportContext().getReportId()));

        //锁定单元格
        doLockControl(new RangeModel(dsa.getAreaRange()), false);

        //处理公式逻辑
        new ExcelFormulaHandleService(this.getSheetManager(),easyInvoker).handleFormulaLogic(true);
        // 金额单位转换
        AmountUnitConversionService unitConversionService = getUnitConversionService(easyInvoker);
        // Unit conversion is limited to this area's id.
        unitConversionService.setSelAreaId(dsa.getAreaRangeId());
        unitConversionService.doAmountUnitConversion(getPageCache());
        // 更新浮动区域的值
        FloatLogicHelper.updateValByDataArea(getSheetManager(), dsa, easyInvoker);
        easyInvoker.startToInvoke();

        this.cacheSheetManager();
        // Refresh-written values are not user edits.
        this.setModified(false);
        // 设置F7或锁定单元格
        easyInvoker.invokeF7OrLockCell(dsa, null, true);
        easyInvoker.startToInvoke();
        loadEnumStyleCellForReport( new RangeModel(dsa.getAreaRange()), true,false);

        //设置特殊格式
        MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(this.getClientViewProxy(),this.getSpreadKey()),dsa,true);

        afterPaging();

        //多线程处理单元格数据
        getReportMultiThreadService().execute4Wait();

    }

    /**
     * The new member replaces that dimension in the current record-member map before the record is
     * looked up. A null member or empty number leaves the map as it was.
     */
    public boolean switchReportRecord(String dimNum, DynamicObject memberDyo) {
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        if (memberDyo != null && StringUtils.isNotEmpty(dimNum)) {
            recordDimMems.put(dimNum, ReportRecordDimMember.loadDynamicObject(memberDyo));
        }
        return switchReportRecord(recordDimMems);
    }

    /**
     * 切换报表记录
     */
    protected boolean switchReportRecord(Map<String, ReportRecordDimMember> recordDimMems) {
        DynamicObject dyo = queryReportRecord(recordDimMems, "id,template.id");
        ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
        this.ctx=null;
        ////////初始模板中找到适合的模板id，保存到tab
        if (dyo == null) {
            reportTabInfo.setReportId(null);
            boolean flag=fillRightTemplate(reportTabInfo, recordDimMems);
            if(!flag){
                return  false;
            }
        } else {
            if (reportTabInfo.getReportId() == null || !dyo.getString("id").equals(reportTabInfo.getReportId().toString())) {
                ////////已有设置好的记录，保存到tab
                reportTabInfo.setReportId(dyo.getLong("id"));
                reportTabInfo.setTemplateId(dyo.getLong("template.id"));
            } else {
                return false;
            }
        }

        ////////切换之前做些数据保存
        cacheDataBeforeSwitchRecord(reportTabInfo);

        return true;
    }
    /**
     * Rebuilds the filter of the loaded tab model. Current record members are overlaid with the
     * tab's page-view filter cache, whose values win. User memory then fills in, and the filter
     * views are collected from the sheet manager that is current before sm is replaced.
     */
    private void correctModelFilter(ReportTabModel tabModel) {
        templateModel = tabModel.getTemplateModel();
        Map<String, ReportRecordDimMember> curReportRecordDimMems = getCurReportRecordDimMems();
        //优先使用切换到的模板对应的记录的维度值
        curReportRecordDimMems.putAll(getCurrentReportTabInfo().getPageViewFilterCache());
        SpreadMemberHelper.initSpreadFilter(tabModel.getSheetManager(), getModelId(), ReportUserMemoryService
                .getDimMemberFromUserMemory(ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId()),
                        getUserMemoryBean(), getLinkKey4DimMem(), curReportRecordDimMems),
                DomainProvider.collectFilterView(getSheetManager()));
    }

    /**
     * 报表模式且系统属性发生了变化
     */
    protected boolean isReportPropertyChanged(String dimNum) {
        // Query-opened reports never treat a member change as a record change.
        return !isFromQuery() && getRecordDimFromRptScheme().containsKey(dimNum);
    }
    /**
     * 引用系统模板
     * */
    protected void loadTemplateSpread() {
        rememberPageViewDimFilter();
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            // When fillRightTemplate reports no suitable template, nothing is reset or reloaded.
            boolean flag=fillRightTemplate(tabInfo, getCurReportRecordDimMems());
            if(!flag){
                return;
            }
            tabInfo.setReportListModifier(0L);
            tabInfo.setReportListModifytime(null);
            tabInfo.setReportListId(0L);
            tabInfo.setReportId(null);
            cacherReportTabManager();
            cacheDataBeforeSwitchRecord(tabInfo);
            loadReport();
        }
    }
    /**
     * Force-loads the tab's model and makes it current. The template is taken first, then the
     * filter is corrected, then the sheet manager is taken, because correctModelFilter reads the
     * sheet manager that was current before.
     */
    protected void cacheDataBeforeSwitchRecord(ReportTabInfo tabInfo) {
        ReportTabModel reportTabModel = cacheService.getReportModelByForce(tabInfo);
        //覆盖该模板在当前维度组合下的默认值
        templateModel = reportTabModel.getTemplateModel();
        correctModelFilter(reportTabModel);
        sm = reportTabModel.getSheetManager();
        currTabModel=reportTabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();
    }


    /**
     * 记住页面维度值
     *
     * @param areaDimInfo
     *            区域维度信息
     */
    protected void rememberPageViewDimFilter(ReportAreaDimInfo areaDimInfo, ReportRecordDimMember member) {
        String mergePageKey = TemplateProcessHelper.getMergePageKey(areaDimInfo.getDimNum(), areaDimInfo.getFieldNum(),
                areaDimInfo.getBizModelNum());
        //显式记住新维度值
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            boolean isPageDim = areaDimInfo.isCommonPage() || areaDimInfo.isFilterDim();
            if (isPageDim) {
                tabInfo.putFilter(mergePageKey, member);
            } else {
                tabInfo.putAreaFilter(mergePageKey, member);
            }
            saveOneDimUserMemory(mergePageKey, member.getId());
            cacherReportTabManager();
        }
    }


    /**
     * 刷新条件过滤面板
     */
    protected void refreshCondFilterPanel(IDataAreaSetting dsa){
        if(dsa!=null){
            // Filter rows are stored per unique area key. The key is saved as filterCondAreaId so
            // that later edits are cached under the same area.
            String areaId= PagingService.getUniqueKey(getPageCache(),dsa.getAreaRangeId());
            loadCondFieldComboItems(dsa);
            initCondFilterPanel(getCacheFilterCondSetting().get(areaId));
            getPageCache().put("filterCondAreaId",areaId);
        }
    }

    /**
     * Map from area key to its filter rows, serialized as base64. It is empty when nothing is
     * stored.
     */
    private Map<String, DynamicObjectCollection> getCacheFilterCondSetting() {
        String str = getPageCache().get("filterCondSetting");
        if (StringUtils.isNotEmpty(str)) {
            return (Map) SerializationUtils.deSerializeFromBase64(str);
        }
        return new HashMap<>(16);
    }

    /**
     * Read-modify-write of the whole map. Without an active area id the rows are not stored.
     */
    private void cacheFilterCondSetting(){
        String areaId= getPageCache().get("filterCondAreaId");
        if(StringUtils.isNotEmpty(areaId)){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity_filtercond");
            Map<String, DynamicObjectCollection> map =getCacheFilterCondSetting();
            map.put(areaId,dynamicObjects);
            getPageCache().put("filterCondSetting",SerializationUtils.serializeToBase64(map));
        }
    }

    protected void initCondFilterPanel(DynamicObjectCollection dynamicObjects){
        // Rows are always cleared first. An area without saved rows gets one blank row so the user
        // has somewhere to start.
        this.getModel().deleteEntryData("entryentity_filtercond");
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.getModel().batchCreateNewEntryRow("entryentity_filtercond",dynamicObject,1);
            }
            this.getModel().endInit();
        }else{
            this.getModel().batchCreateNewEntryRow("entryentity_filtercond",1);
        }
        this.getView().updateView("entryentity_filtercond");
    }

    private void loadCondFieldComboItems(IDataAreaSetting dsa){
        ComboEdit comboEdit = getControl("condfield");
        // Items depend on the fields available in the given area.
        comboEdit.setComboItems(CondFilterHelper.getCondFieldComboItems(this.getModelId(),dsa));
    }

    /**
     * 记住页面维度值
     *
     */
    public void rememberPageViewDimFilter() {
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        if (tabInfo != null) {
            // Every current page-view member is stored as a tab-level filter, overwriting earlier
            // values for the same keys.
            getPageViewDimMems(null).forEach(tabInfo::putFilter);
            cacherReportTabManager();
        }
    }


    /**
     * 加载合适的模板
     */
    protected boolean fillRightTemplate(ReportTabInfo reportTabInfo, Map<String, ReportRecordDimMember> recordDimMems) {
        // Hook deciding whether a template fits the given record members; the default accepts
        // every switch.
        return true;
    }


    /**
     * Builds a one-member dimension from the chosen base-data object and area info, including the
     * areas it affects, and applies it to the spread filter.
     */
    public void setDynaFilter2SpreadFilter(DynamicObject member, ReportAreaDimInfo areaDimInfo) {
        long viewId = member.getLong("view.id");
        IDimension dim = new Dimension(member.getString("dimension.name"), member.getString("dimension.number"), areaDimInfo.getEntity(),
                areaDimInfo.getFieldNum(), areaDimInfo.getFieldName(), areaDimInfo.getBizModelNum());

        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.getRelatedAreas().addAll(areaDimInfo.getRelatedAreas());
        setDynaFilter2SpreadFilter(areaDimInfo, viewId, dim, m);

    }

    private void setDynaFilter2SpreadFilter(ReportAreaDimInfo areaDimInfo, long viewId, IDimension dim, IDimMember m) {
        ViewBean viewBean = EpbsThreadCache.findViewBeanById(getModelId(), viewId);
        // View number and id are attached only when the view can be found in the thread cache.
        if (viewBean != null) {
            m.setViewNumber(viewBean.getNumber());
            m.setViewId(viewId);
        }
        dim.addMember(m);

        FilterView filterView = null;
        // Common page dimensions change the sheet-level filter; area dimensions change the active
        // area's filter, and nothing happens without an active area.
        if (areaDimInfo.isCommonPage()) {
            filterView = getSheetManager().getFilterView();
        } else {
            if (getActiveDataAreaSetting() == null) {
                return;
            } else {
                filterView = getActiveDataAreaSetting().getFilterView();
            }
        }

        if (filterView == null) {
            return;
        }
        // Only dimensions already present in the page domain are replaced.
        if (filterView.getPageDomain().containsDimension(dim)) {
            filterView.changePageDim(dim);
        }

    }

    protected IDataAreaSetting getDataAreaBySelector() {
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            // The first area overlapping the selection rectangle wins; no selection or no overlap
            // gives null.
            List<IDataAreaSetting> areas = TemplateProcessHelper.getListOverlapAreaRange(selector.getRect(), getSheetManager().getAreaRanges());
            if (CollectionUtils.isNotEmpty(areas)) {
                return areas.get(0);
            }
        }
        return null;
    }

    protected IDataAreaSetting getActiveDataAreaSetting() {
        return this.getDataAreaSetting(this.getActiveArea());
    }

    /**
     * 获取当前选中数据区域参数
     *
     * @param area 可能为null或有用字符串
     */
    protected IDataAreaSetting getDataAreaSetting(String area) {
        boolean hasOneDataArea = hasOneDataArea();
        // With a single data area that area is returned whatever the argument, even null.
        // Otherwise the range string must match exactly.
        for (IDataAreaSetting areaRange : this.getSheetManager().getAreaRanges()) {
            if (hasOneDataArea || areaRange.getAreaRange().equals(area)) {
                return areaRange;
            }
        }
        return null;
    }

    public String getActiveArea() {
        // The active data-area range is kept in the page cache under dataarea_vals.
        return getPageCache().get("dataarea_vals");
    }

    public void setActiveArea(String area) {
        getPageCache().put("dataarea_vals", area);
    }

    /**
     * 打开f7 设置单元格 action 状态，默认为浮动 f7
     */
    protected void setFloatF7Cell() {
        // Query-opened reports get no F7 cell actions.
        if (isFromQuery()) {
            return;
        }

        new SpreadEasyInvoker(this.getClientViewProxy(),this.getSpreadKey()).invokeF7OrLockCell(this.getSheetManager(), true);
    }

    /**
     * Opens the picker for a clicked float cell. The cell is cached as the F7 selector so the
     * close callback writes back to it, not to wherever the selection moves. Metric fields open a
     * list of relation model entities; dimension cells open a member F7; other cells open the enum
     * value picker.
     */
    public void spreadF7Click(LinkedHashMap<String, Object> params) {
        if (params != null) {
            Integer row = (Integer) params.get("r");
            Integer col = (Integer) params.get("c");
            cacheSpreadF7Selector(row, col);
            FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(row, col);

            if(FloatCellInfo.isMetricField(floatCellInfo)) {
                ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("emr_relationmodelentity", true, (new CloseCallBack(this, "cell_metric_f7")));
                listShowParameter.setCaption(ResManager.loadKDString("度量字段设置","TemplateAreaDesignPlugin_14","epm-emr-formplugin",new Object[0]));
                listShowParameter.getListFilterParameter().setFilter(FloatLogicHelper.getMetricFieldFilter(getModelId(),floatCellInfo));
                listShowParameter.getListFilterParameter().setOrderBy("seq asc");
                getView().showForm(listShowParameter);
                return;
            }

            MemberF7Parameter f7Param = getCellF7Parameter(floatCellInfo);
            if (f7Param != null) {
                NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "cell_F7"));
            } else {
                EnumBean enumBean = ReportEnumCellService.getEnumBean(this.getSheetManager(), this.getReportContext(), row, col);
                TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(this.getModelId(), enumBean.getId());
                // The enum picker preselects the enum item matching the cell's current value, when
                // there is one.
                Cell cell = this.getEffectiveSheet().getCell(row, col, false);
                if (cell != null && cell.getValue() != null) {
                    Tuple<String, EnumValueBean, String> tuple =
                            SpreadDataModelUtil.getEnumValue(this.getModelId(), enumBean.getId(), cell.getValue());
                    if (tuple.p2 != null) {
                        treeListF7Context.setSelectRecords(Collections.singleton(tuple.p2.getId()));
                    }
                }
                EnumValueF7Util.openF7(this.getView(), this.getModelId(), treeListF7Context, new CloseCallBack(this, "enum_cell_F7"));
            }
        }
    }

    /**
     * 获取单元格设置的成员过滤
     */
    private MemberF7Parameter getCellF7Parameter(FloatCellInfo floatCellInfo) {
        IPageDimensionEntry pe = null;
        MemberF7Parameter f7Param = null;

        if (floatCellInfo != null) {
            String dimNum = floatCellInfo.getDimNum();
            String fieldNum = null;
            String relationModel = null;
            if (floatCellInfo.isRelation()) {
                fieldNum = floatCellInfo.getFieldNum();
                relationModel = floatCellInfo.getRelationAreaInfo().getRelationModel();
                pe = floatCellInfo.getRelationAreaInfo().getPageDimensionEntry(floatCellInfo.getFieldNum());
            } else {
                pe = floatCellInfo.getRowColDimEntry();
            }
            if (StringUtils.isNotEmpty(dimNum)) {
                f7Param = getTemplateMemberService().getMemberF7Parameter(dimNum);
                f7Param.setEnableView(true);
                f7Param.setClearSelectWhenChangeView(false);
                List<QFilter> qFilters = new ArrayList<>(16);
                List<Long> viewIds = new ArrayList<>(16);
                if (pe != null && CollectionUtils.isNotEmpty(pe.getMembers())) {
                    qFilters.add(addMemberRangeFilter(pe));
                    viewIds = SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, pe.getMembers());
                }

                // Relation cells take the relation field's views; other cells fall back to the
                // dimension's views in the current business model when the member scope named
                // none.
                if (floatCellInfo.isRelation()) {
                    addRelationDimFilter(relationModel, fieldNum, qFilters, viewIds);
                } else {
                    // 非关联维度在成员范围未给出视图时取维度的视图
                    if (CollectionUtils.isEmpty(viewIds)) {
                        //从模型最大视图范围中取
                        viewIds = SpreadMemberHelper.getViewIdsByDimNum(dimNum, getModelId(), getBizModelId());
                    }
                }

                IHeaderObject ho;
                if ((ho = floatCellInfo.getHeaderObject()) != null && StringUtils.isNotEmpty(ho.getViewNumber())) {
                    MemberBean mb = EpbsThreadCache.findMemberBeanByNum(getModelId(), dimNum, ho.getViewNumber(), ho.getNumber());
                    if (mb != null) {
                        f7Param.setSelectId(mb.getId());
                        f7Param.setViewId(mb.getViewId());
                    }
                }
                // 按视图过滤F7成员
                SpreadMemberHelper.addViewQFilterForF7Param(f7Param, qFilters, viewIds, true);
            }
        }

        return f7Param;
    }

    /**
     * Adds the relation field's view ids only when the list is still empty, so views from a member
     * scope take priority.
     */
    public void addRelationDimFilter(String relationModel, String fieldNum, List<QFilter> qFilters, List<Long> viewIds) {
        BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(getModelId(), relationModel, fieldNum);
        if (rfb != null) {
            List<Long> ids = new ArrayList<>(16);
            ids.addAll(RelationModelBeanProvider.getViewIdsByFieldBean(rfb));
            if (CollectionUtils.isEmpty(viewIds) && CollectionUtils.isNotEmpty(ids)) {
                viewIds.addAll(ids);
            }
        }
    }

    /**
     * 添加过滤条件
     */
    public QFilter addMemberRangeFilter(IPageDimensionEntry pe) {
        // Builds the member-range filter for the entry against the current report context.
        return SpreadMemberHelper.getPageDimFilter(pe,getReportContext());
    }

	/**
	 * Set by cacheSheetManager. beforeDestroy writes the tab model to the cache only when it is
	 * set, then resets it.
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * Serves the spread's lookup requests for typed input, with the same branching as
	 * spreadF7Click. Combo-type enums push their values directly. Other enums query the enum value
	 * entity by enum id, limited to leaf values when getAllowDetail is true.
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		int row = args.getR();
		int col = args.getC();
		cacheSpreadF7Selector(row, col);
		FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(row, col);
		if (FloatCellInfo.isMetricField(floatCellInfo)) {
			SpreadMemberHelper.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), args,"emr_relationmodelentity",
					FloatLogicHelper.getMetricFieldFilter(getModelId(),floatCellInfo),"id,number,name");
		}else{
			MemberF7Parameter f7Parameter = getCellF7Parameter(floatCellInfo);
			if(f7Parameter != null) {
				String dimNum = f7Parameter.getDimensionNumber();
				String entityName = EpbsThreadCache.getMemberTreeModelByDimNum(getModelId(), dimNum);
				SpreadMemberHelper.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), args, entityName, f7Parameter.listFilter().toFilter());
			}else{
				// 没有F7时按枚举成员处理
				EnumBean enumBean = ReportEnumCellService.getEnumBean(getSheetManager(), getReportContext(), args.getR(), args.getC());
				if (EnumSelectTypeEnum.COMBO.getType().equals(enumBean.getSelectType())) {
					//spread带checkbox的下拉框
					Map<String, Object> enumValues = ReportEnumCellService.getEnumValues(args, enumBean);
					// Nothing is pushed when the enum has no values.
					if (MapUtils.isNotEmpty(enumValues)) SpreadClientInvoker.invokeSetLookupData(getClientViewProxy(), getSpreadKey(), enumValues);
				}else {
					TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), enumBean.getId());

					QFilter qFilter = new QFilter("enumitemid", "=", enumBean.getId());
					if (enumBean.getAllowDetail()) {
						qFilter.and("isleaf", "=", true);
					}
					SpreadMemberHelper.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), args, treeListF7Context.getBaseEntityId(), qFilter, treeListF7Context.getSelectFields());
				}
			}
		}
	}

	protected void addIDimension(Domain domain, List<IDimension> dimensions ) {
		SpreadMemberHelper.addIDimension(domain,dimensions);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "cell_F7" :
				cellF7CallBack(closedCallBackEvent);
				break;
			case "btn_export":
				// 导出完成回调
				ExportTaskHelper.exportCloseCallBack(closedCallBackEvent, getView(), getPageCache(),
						ExportTaskHelper.getResultMultiLangEnumBridge(true, true),
						// 下载文件
						url -> downloadFile(url, "emr_report_list", "4AT346GDF2U2"),
						// 记录日志
						b -> writeLog(
								new OperationTypeInfo("btn_export", ExportTaskHelper.getMultiLangEnumBridge(true)),
								ExportTaskHelper.getResultMultiLangEnumBridge(true, b)));
				break;
			case "condvaluedisp":
				condvaluedispCallBack(closedCallBackEvent);
				break;
			case "enum_cell_F7" :
			case "cell_metric_f7":
				cellEnumCallBack(closedCallBackEvent);
				break;
			default:
					break;
		}
	}

	private void condvaluedispCallBack(ClosedCallBackEvent evt) {
		// Expects the row stored by cellClick. A member result is kept as base64 with its text for
		// display. A text result is trimmed, and its newlines become commas for display only:
		// "a\nb" is stored as "a\nb" and shown as "a,b".
		int row = Integer.parseInt(getPageCache().get("currentIndexRow"));
		if (evt.getReturnData() instanceof MultiF7Result) {
			MultiF7Result f7Result = (MultiF7Result) evt.getReturnData();
			getModel().setValue("condvalue", SerializationUtils.serializeToBase64(f7Result), row);
			getModel().setValue("condvaluedisp", f7Result.toString(), row);
		} else if (evt.getReturnData() instanceof String) {
			String strResult = (String) evt.getReturnData();
			getModel().setValue("condvalue", strResult.trim(), row);
			getModel().setValue("condvaluedisp", strResult.trim().replaceAll("\\n", ","), row);
		}
	}

	/**
	 * Lazily taken from the current tab model. The filter view is built the first time, so callers
	 * always see a sheet with filters.
	 */
	@Override
	public ISheetManager getSheetManager() {
		if (sm == null) {
			sm = getCurrentTabModel().getSheetManager();
			initSpreadFilter(sm);
		}
		return sm;
	}

	public void cacheSheetManager() {
		cacheSheetManager(getSheetManager());
	}

	/**
	 * Only puts the sheet manager into the current tab model and flags it. The cache write happens
	 * in cacheCurrentTabModel or beforeDestroy.
	 */
	@Override
	public void cacheSheetManager(ISheetManager sheetManager) {
		isCacheSpreadModel = true;
		getCurrentTabModel().setSheetManager(sheetManager);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		dealDimF7Select(e);
	}

	/**
	 * Blocks member changes while edits are unsaved and asks to save first. Lookup and
	 * set-by-number calls only get the page-dimension filter. A click or show-more cancels the
	 * platform list and opens the plugin's own F7.
	 */
	public void dealDimF7Select(BeforeF7SelectEvent e) {
		if (isNeedCloseConfirm()) {
			// 数据已经发生变化，是否保存当前报表？
			showConfirm(
					ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin"),
					"before_ChangeMember_confirm");
			e.setCancel(true);
			return;
		}
		BasedataEdit bs = (BasedataEdit) e.getSource();
		String methodName = PlatformBean.getOpMethod();
		if ("getLookupList".equalsIgnoreCase(methodName) || "setItemByNumber".equals(methodName)
				|| "setItemByIdFromClient".equals(methodName)) {
			// 设置过滤条件
			fillListShowParameter((ListShowParameter)e.getFormShowParameter(),bs);
		}else if ("click".equals(methodName) || "showMore".equals(methodName)) {
			// 右弹出列表选择维度成员
			openSingleF7Form(bs);
			e.setCancel(true);
		}
	}

	public void fillListShowParameter(ListShowParameter showParameter, BasedataEdit basedataEdit) {
		// Throws when the control's sign is not a cached page dimension.
		MemberF7Parameter f7Parameter = getPageDimF7ParamBySign(basedataEdit.getKey());
		showParameter.getListFilterParameter().setFilter(f7Parameter.listFilter().toFilter());
	}

	/**
	 * Only area page dimensions are looked up. Relation areas match the field number, others the
	 * dimension number. Common page dimensions and a null area give null.
	 */
	protected IPageDimensionEntry getPageDimensionByDimNum(ReportAreaDimInfo areaDimInfo, IDataAreaSetting dsa) {
		if (!areaDimInfo.isCommonPage() && dsa != null) {
			String uniqueNum = dsa.isRelation() ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
			for (IPageDimensionEntry entry : dsa.getPagemembentry()) {
				if ((entry.isRelationField() && entry.getNumber().equals(uniqueNum))
						|| (!entry.isRelationField() && entry.getDimension().getNumber().equals(uniqueNum))) {
					return entry;
				}
			}
		}
		return null;
	}

	//维度F7成员选择
	public void openSingleF7Form(BasedataEdit basedataEdit) {
		String sign = basedataEdit.getKey();
		String dimNum = getDimNumBySign(sign);
		CloseCallBack closeCallBack = new CloseCallBack(this, sign);
		getTemplateMemberService().openSingleF7(getDimByNumber(dimNum),
				getPageDimF7ParamBySign(sign), closeCallBack,getView());
	}

	/**
	 * Writes members chosen in the member F7 into the cell cached by spreadF7Click. Multi-update
	 * is switched off so fillFloatMembers treats it as a single-cell edit, flushes and locks the
	 * range.
	 */
	protected void cellF7CallBack(ClosedCallBackEvent evt) {
		if ((evt.getReturnData()) instanceof MultiF7Result) {
			MultiF7Result result = (MultiF7Result) evt.getReturnData();
			SpreadSelector selector = getSpreadF7Selector();
			if(selector != null && CollectionUtils.isNotEmpty(result.getSelectedMemberList())) {
				FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(selector.getStartRow(), selector.getStartCol());
				if(floatCellInfo != null) {
					List<IDimMember> dimMembers = FloatLogicHelper.selectMemberToDimMembers(getModelId(),result,floatCellInfo);
					if (CollectionUtils.isNotEmpty(dimMembers)) {
						setMultiUpdateVal(false);
						fillFloatMembers(dimMembers,floatCellInfo,true);
					}
				}
			}
		}
	}

	/**
	 * Each returned row is written to the start cell of the current selection.
	 */
	protected void cellEnumCallBack(ClosedCallBackEvent evt) {
		if ((evt.getReturnData()) instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
			for (ListSelectedRow row : listSelectedRows) {
				FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(getSelectorStartRow(),
						getSelectorStartCol());
				updateEnumCellValue(getSelectorStartRow(), getSelectorStartCol(),row.getName(),row.getNumber(), floatCellInfo);
			}
		}
	}

	/**
	 * Handles a value picked from the lookup list. Dimension fields convert the id to members and
	 * fill the float; other cells get the picked enum value.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		int r = arg.getR();
		int c = arg.getC();
		FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(r, c);
		if (FloatCellInfo.isDimField(floatCellInfo)) {
			// 维度属性
			List<IDimMember> members = FloatLogicHelper.memberIdToDimMembers(getModelId(), floatCellInfo.getDimNum(),
					Collections.singletonList(arg.getId()));
			if (CollectionUtils.isNotEmpty(members)) {
				setMultiUpdateVal(false);
				fillFloatMembers(members, floatCellInfo,true);
			}
		} else {
			updateEnumCellValue(r, c, arg.getName(), arg.getNumber(), floatCellInfo);
		}
	}

	/**
	 * Writes an enum choice into a cell. The name is shown unless display mode is NUMBER and the
	 * cell is a relation cell or lies outside its area's range; then the number is shown. The
	 * number is always kept as the cell's user object.
	 */
	protected void updateEnumCellValue(int r, int c, String name,String number, FloatCellInfo floatCellInfo) {
		Cell cell = getEffectiveSheet().getCell(r, c);
        String showVal = name;
		if (floatCellInfo != null && floatCellInfo.getIDataAreaSetting() != null) {
			// 关联关系，或者不是数据区域内的枚举成员 && 管理视角选择编码
			if ((floatCellInfo.isRelation()
					|| !new RangeModel(floatCellInfo.getIDataAreaSetting().getAreaRange()).checkIsInArea(r, c))
					&& FloatMemberDisplayEnum.NUMBER == getReportContext().getDisplayEnum()) {
				showVal = number;
			}
		}
		cell.setValue(showVal);
		// 记录枚举成员编码
		CellUserObjectHelper.setUserObjectForEnumCell(cell, number);
		easyInvoker = getEasyInvoker(true);
		// The value goes to the client in its own batch.
		easyInvoker.updataValue(r, c, cell.getValue());
		easyInvoker.startToInvoke();
        // Extension-field header objects take the enum number so that the float definition follows
        // the cell.
        FloatCellInfo.updateExtFieldIHeaderObject(floatCellInfo,number);
        cacheSheetManager();
		setModified(true);
	}


	/**
	 * Runs only when the sheet has no filter view. The filter is built from user memory over the
	 * record dimensions, the preset check dimensions are exchanged in, and the sheet manager is
	 * cached.
	 */
	public void initSpreadFilter(ISheetManager sm) {
		if (sm.getFilterView() == null) {
			SpreadMemberHelper.initSpreadFilter(sm, getModelId(), ReportUserMemoryService.getDimMemberFromUserMemory(
					ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId()),
					getUserMemoryBean(),getLinkKey4DimMem(),getReportRecordDimensions()), new HashMap<>());
			//交换筛选条件的预置维度
			getChkPluginService().exchangePageDim(sm.getFilterView().getPageDomain());
			cacheSheetManager();
		}
	}

	/**
	 * Returns the end time so callers can chain stage timings. Only the reportTabSelected key also
	 * sends the report-open metric.
	 */
	protected long logUseTime(long startTime,String key) {
		long end = System.currentTimeMillis();
		long cost = end-startTime;
		log.info(key+String.format("---->use time: %sms",cost));
		if("reportTabSelected".equals(key)){
			EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_REPORT_OPEN, MetricsLabelBuilder.create().modelId(getModelId())
					.addLabel("rptSchemeNum",getRptSchemeNum())
					.addLabel("reportRecordMemssage",getReportRecordMemssage())
					.addLabel("templateMessage",getTemplateMessage())
					,cost);
		}
		return end;
	}

	/**
	 * Rebuilds the common page panel from scratch. Cached area dimension info is cleared and
	 * refilled by addDimF7Display and addFieldScopeDisplay. Old values are wiped inside the init
	 * bracket. The panel gets the expand and collapse icons, sheet-level page dimensions, the
	 * single area's dimensions when there is exactly one, and a refresh icon.
	 */
	public void initPageViewPanel() {
		long startTime = System.currentTimeMillis();
		cacheReportAreaDimInfo(null, true);
		setVisible(true, new String[] { "fieldsetpanelap", "morefieldsetpanel" });
		Page oldPage = getPage(getView());
		if (oldPage != null) {
			getModel().beginInit();
			getModel().setDataChanged(false);
			// The old page's values are cleared with dataChanged reset, so the cleanup is not
			// reported as a user change.
			oldPage.clearOldValue(this);
			getModel().endInit();
		}

		Page page = new Page();
		Area commArea = new Area("fieldsetpanelap");
		addVectorAp(commArea, "show_more", "kdfont kdfont-jinru");
		addVectorAp(commArea, "show_less", "kdfont kdfont-shouqi7");
		List<String> dims = getDimsForFlexPanelAp();
		if (getSheetManager().getFilterView() != null) {
			addDimF7Display(commArea, null, false, getSheetManager().getFilterView().getPageDomain(), dims, false,true);
		}
		if(hasOneDataArea()){	//只有一个数据区域
			IDataAreaSetting dsa= (IDataAreaSetting) getSheetManager().getAreaRanges().get(0);
			if (dsa.getFilterView() != null) {
				addDimF7Display(commArea, null, false, dsa.getFilterView().getPageDomain(), dims, false, false);
				addDimF7Display(commArea, null, true, dsa.getFilterView().getViewPointDomain(), dims, false, false);
				addFieldScopeDisplay(commArea, null, dsa, dims.size());
			}
			// With one area its dimensions are in the common panel, so the separate viewpoint and
			// page panels are hidden by passing empty areas.
			setVisibleForAreDesign(new Area("viewdim"), new Area("pagedim"));
		}
		addVectorAp(commArea, "refresh_currentpage", "kdfont kdfont-shuaxin4");
        page.addArea(commArea);
        setPage(getView(), page, true);
        page.updatePage(getView());
		cacheMoreFields(commArea);
		initAreaValueOrListener(page,false);
		setVisibleForCommonPage(commArea);

		dealFieldPanelapLogic();
		logUseTime(startTime,"initPageViewPanel");
		// The refresh icon is added for layout but always hidden at the end.
		setVisible(false, "refresh_currentpage");
	}

	/**
	 * Hides the whole panel when it holds only the three icon elements. With no overflow fields,
	 * the expand and collapse icons are hidden and a flag tells dealFieldPanelapLogic to leave
	 * them alone.
	 */
	protected void setVisibleForCommonPage(Area commArea){
		Set<String> sets = Sets.newHashSet("show_more", "show_less","refresh_currentpage");
		if (!commArea.getElementListList().stream().anyMatch(p -> !sets.contains(p.getSign()))) {
			setVisible(false, "fieldsetpanelap");
		}
		setVisible(false, "morefieldsetpanel");
		if(CollectionUtils.isEmpty(getMoreFieldSigns())){
			setVisible(false, "show_more");
			setVisible(false, "show_less");
			cacheTrueOrFalseFlag("setVisibleForCommonPage",true);
		}else{
			getPageCache().remove("setVisibleForCommonPage");
		}
	}

	/**
	 * Shows whichever of show_more and show_less applies and sets the overflow fields' visibility
	 * to match the remembered expand state.
	 */
	private void dealFieldPanelapLogic(){
		if(isTrueFlagInCache("setVisibleForCommonPage")){
			return;
		}
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		setVisible(false, isDisplayMore ? "show_more" : "show_less");
		setVisible(true, isDisplayMore ? "show_less" : "show_more");

		List<String> moreFieldSigns = getMoreFieldSigns();
		if(CollectionUtils.isNotEmpty(moreFieldSigns)){
			setVisible(isDisplayMore, moreFieldSigns.toArray(new String[]{}));
		}
	}

	/**
	 * Icon elements get a fixed margin, blue colour and 12px font.
	 */
	protected void addVectorAp(Area commArea, String key, String fontClass) {
		VectorElement vectorElement = new VectorElement(key, fontClass);
		vectorElement.setCustomStyle(f -> {
			VectorAp newfilap = (VectorAp) f;
			newfilap.setStyle(getVectorStyle());
			newfilap.setForeColor("#0000ff");
			newfilap.setFontSize(12);
		});
		commArea.addElement(vectorElement);
	}

	private Style getVectorStyle() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setBottom("10px");
		margin.setLeft("10px");
		margin.setTop("15px");
		margin.setRight("-10px");
		style.setMargin(margin);
		return style;
	}

	private Style getDefaultStyle() {
		return ReportDataHelper.getDefaultStyle();
	}

	protected boolean hasOneDataArea() {
		// Exactly one data area; zero areas count as false.
		return getSheetManager().getAreaRanges().size() == 1;
	}

	/**
	 * True when the areas use more than one distinct business model, which is when page-dimension
	 * tips list the affected areas.
	 */
	protected boolean multiBizModel() {
		return getSheetManager().getAreaRanges().stream()
				.map(e->e.getBizModelNum())
				.distinct()
				.count()>1;
	}

    /**
     * 初始化区间控件的值或注册监听
     * @param page 区间页面模型
     * @param isListener true 注册监听，false 设置控件值
     */
    protected void initAreaValueOrListener(Page page, boolean isListener) {

        if(isListener) {
            // 注册事件
            addClickListeners("show_more", "show_less", "refresh_currentpage");
        }

        if(null == page) {
            return ;
        }

        if(!isListener) {
            getModel().beginInit();
        }

        Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();

        AtomicBoolean exitChange = new AtomicBoolean(false);
        page.getAreaList().forEach(area ->{
            area.getElementListList().forEach(element -> {

                // Icon elements carry no value and no F7.
                if("show_more".equals(element.getSign()) || "show_less".equals(element.getSign())
                        || "refresh_currentpage".equals(element.getSign())){
                    return;
                }

                // 为基础资料控件注册F7选择监听
                if (isListener && !"shortcut_select".equals(element.getSign())) {
                    Control control = getControl(element.getSign());
                    if (control instanceof BasedataEdit) {
                        ((BasedataEdit)control).addBeforeF7SelectListener(this);
                    }
                } else {
                    ReportAreaDimInfo areaDimInfo = areaDimInfoMap.get(element.getSign());
                    if(areaDimInfo != null) {
                        Object value;
                        if(areaDimInfo.getDimMember() != null){
                            value = areaDimInfo.getDimMember().getId();
                        } else if(areaDimInfo.getFieldScope() != null){
                            value = CondFilterHelper.transScopeInfo(areaDimInfo.getFieldScope());
                        } else{
                            value = null;
                        }
                        setValue(element.getSign(), value,false);
                        exitChange.set(true);
                    }
                }
            });
        });

        if(exitChange.get()) {
            setPage(getView(), page, false);
        }

        if(!isListener) {
            getModel().endInit();
            getView().updateView("fieldsetpanelap");
            getView().updateView("basetabap");
        }
    }

    /**
     * @Description 工具条点击事件
     **/
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                // 保存
                EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_REPORT_SAVE,
                        MetricsLabelBuilder.create()
                                .modelId(getModelId())
                                .addLabel("rptSchemeNum", getRptSchemeNum())
                                .addLabel("reportRecordMemssage", getReportRecordMemssage())
                                .addLabel("templateMessage", getTemplateMessage()),
                        () -> syncDataAndSave());
                break;
            case "btn_refresh":
                // 刷新
                itemClickFresh();
                break;
            case "btn_complete":
            // All four status buttons share updateReportStatus, which maps the key to the target
            // status.
            case "btn_weaving":
            case "btn_commit":
            case "btn_back":
                // 编制中、提交、打回、完成
                updateReportStatus(itemKey);
                break;
            case "btn_allclean":
                // 整表清除
                invokeAllClean();
                break;
            case "btn_rptfilter":
                // 过滤设置
                hideshowRptinfoPanel(true);
                // The filter panel opens on the data area under the current selection; with no
                // such area, the combos keep their state.
                IDataAreaSetting dsa = getDataAreaBySelector();
                if (dsa != null){
                    loadDataAreaComboItems(getSheetManager().getAreaRanges(), dsa.getAreaRange(), true);
                    refreshAreaDesign(dsa.getAreaRange());
                }
                break;
            case "btn_export":
                // 导出选中页签的页签范围
                doExportBySelect();
                break;
            case "btn_export_page":
                // 导出当前工作簿
                invokeExport();
                break;
            case "btn_check":
                // 勾稽检查
                List<Long> artCheckReportIds = ArticulationCheckServiceHelper.execCheckUp(getView(),
                        getModelId(), getReportSchemeId(), getCurReportRecordDimMems(),
                        getMainDimNum(), getTemplateId());
                getChkPluginService().checkReportTab(artCheckReportIds);
                writeLog((IOperationTypeInfo) new OperationTypeInfo("btn_check", new MultiLangEnumBridge("勾稽检查",
                        "ArticulationCheckReportListPlugin_8", "epm-emr-formplugin")), OperationMsgUtil.getSucStatus());
                break;
            case "btn_check_report":
                // 显示勾稽检查面板
                getChkPluginService().showChkSplitContainer(true);
                break;
            // The unit factor is taken from the key suffix, see invokeAmountUnitChange.
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
            case "btn_unit10":
                invokeAmountUnitChange(itemKey);
                break;
            case "btn_reportrecords":
                OpenReportEditHelper.showFormReportRecords(getView(), getModelId(), Lists.newArrayList(getTemplateId()));
                break;
            case "btn_default":
            case "btn_name":
            case "btn_number":
                getFloatMemberDisplayService().invokeFloatMemberDisplay(getView(), itemKey);
                // Float member display changes alter the sheet model, so it is flagged for
                // caching.
                cacheSheetManager();
                break;
            default:
                break;
        }
    }

    public void invokeAmountUnitChange(String itemKey){
        // The number after btn_unit is the new unit size: btn_unit4 gives 4 and btn_unit10 gives
        // 10. After conversion, formulas are recalculated and locking reapplied, which locks the
        // whole sheet for any non-yuan unit.
        int newUnitSize = Integer.parseInt(itemKey.substring("btn_unit".length()));
        easyInvoker = this.getEasyInvoker(true);
        getUnitConversionService(easyInvoker).doAmountUnitConversion(newUnitSize, this.getPageCache(), true);
        easyInvoker.startToInvoke();

        getReportFormulaCalculator().doCalculate(true);
        doLockControl( null, false);
    }

    public void invokeExport() {
        // Export is performed by the client spread, named after the template.
        SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        getTemplateModel().getTemplateBaseInfo().getNameString()));
        //写日志
        writeLog(new OperationTypeInfo("btn_export_page", OperationTypeEnum.EXPORT.getName()), true);
    }

    /**
     * Exports the selected report with the current members of common and filter page dimensions.
     * Common dimensions that are record dimensions of the scheme are left out, since the record
     * already fixes them. Members are keyed by merged page key.
     */
    public void doExportBySelect() {
        ReportContext reportContext = getReportContext();

        Map<String, ReportRecordDimMember> pageDimMemberMap = new HashMap<>(16);
        getReportAreaDimInfos().forEach((key, areaDimInfo)->{

            if(areaDimInfo == null || areaDimInfo.getDimMember() == null || !areaDimInfo.isCommonOrFilterDim()) {
                return;
            }
            String dimOrFieldNum = (areaDimInfo.getFieldNum() != null) ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
            boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
            //公用页面维度才需要判断是否存在报表维度同名
            if(areaDimInfo.isCommonPage() && !isNewCreateField &&
                    getRecordDimFromRptScheme().containsKey(dimOrFieldNum)) {
                return ;
            }

            String mergeKey = TemplateProcessHelper.getMergePageKey(areaDimInfo.getDimNum(),
                    areaDimInfo.getFieldNum(), areaDimInfo.getBizModelNum());
            pageDimMemberMap.put(mergeKey, areaDimInfo.getDimMember());
        });
        ExportTaskHelper.publishSingleReportExportTask(this.getView(), reportContext, pageDimMemberMap,
                 new CloseCallBack(this, "btn_export"));
    }

    protected void hideshowRptinfoPanel(boolean isShow) {
        ((SplitContainer) getControl("splitcontainerap")).setCollapse("splitpanelap1", !isShow);
    }

    /**
     * @Description 整表清除
     **/
    public void invokeAllClean() {
        if (!hasPerm(true, true, true)) {
            return;
        }

        ReportStatusEnum curStatus = getCurTabReportStatus();
        if (ReportStatusEnum.COMPLETE != curStatus && ReportStatusEnum.COMMIT != curStatus) {
            this.getView().showConfirm(ResManager.loadKDString("整表清除会删除报表数据并更新报表状态至未编制，此操作不可逆，是否继续？",
                    "AbstractReportProcessPlugin_9", "epm-emr-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("btn_allclean", this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仅可清除状态为未编制、编制中或打回的报表。",
                    "AbstractReportProcessPlugin_11", "epm-emr-formplugin"));
        }
    }

    /**
     * @Description 按报表状态控制工具条按钮的可见性
     **/
    public void controlBtnVisible(boolean val) {
        Set<String> btns = Sets.newHashSet("btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_allclean", "btn_check");
        if (val) {
            switch (this.getCurTabReportStatus()) {
                case COMPLETE:
                    btns.remove("btn_weaving");
                    btns.remove("btn_commit");
                    this.setVisible(true, "btn_weaving", "btn_commit");
                    break;
                case COMMIT:
                    btns.remove("btn_back");
                    this.setVisible(true, "btn_back");
                    break;
                default:
                    btns.remove("btn_save");
                    btns.remove("btn_complete");
                    btns.remove("btn_allclean");
                    btns.remove("btn_check");
                    this.setVisible(true, "btn_save", "btn_complete", "btn_allclean", "btn_check");
                    break;
            }
        }
        if (isFromQuery()) {
            btns.add("btn_check_report");
        }

        //扩展插件指定需要隐藏的按钮
        btns.addAll(ExtPluginHelper.getReportEditInvisibleButtons());

        if (CollectionUtils.isNotEmpty(btns)) {
            this.setVisible(false, btns.toArray(new String[0]));
        }
    }

    /**
     * @Description 获取当前页签的报表状态
     **/
    public ReportStatusEnum getCurTabReportStatus() {
        Long reportId = LongUtil.toLong(getCurrentReportTabInfo().getReportId());
        if (reportId == 0L) {//获取状态的菜单要考虑不存在报表的情况
            DynamicObject dyo = queryReportRecord(getCurReportRecordDimMems(), "id,reportstatus");
            if (null != dyo) {
                getCurrentReportTabInfo().setReportId(dyo.getLong("id"));
                cacherReportTabManager();
                return ReportStatusEnum.getEnumByStatus(dyo.getString("reportstatus"));
            }else {
                return ReportStatusEnum.UNWEAVE;
            }
        }
        return ReportRecordHandler.getReportStatusEnumById(reportId);
    }

    /**
     * 修改报表状态
     * @param itemKey 工具条事件Key
     */
    public void updateReportStatus(String itemKey) {
        // 改变报表状态权限控制
        if (!hasPerm(true, true, false)) {
            return;
        }

        // 完成前提示保存
        if ("btn_complete".equals(itemKey) && (getCurTabReportStatus() == ReportStatusEnum.UNWEAVE || isModified())) {
            this.getView().showTipNotification(ResManager.loadKDString("报表未保存，请先进行保存。",
                    "AbstractReportProcessPlugin_8", "epm-emr-formplugin"));
            return;
        }

        // 当前页签的报表,可能报表被其他人删除了
        DynamicObject record = queryReportRecord(getCurReportRecordDimMems(), null);
        // The record may have been deleted elsewhere since the page loaded.
        if (null == record) {
            this.getView().showTipNotification(ResManager.loadKDString("报表状态存在变更，请刷新页面。", "AbstractReportProcessPlugin_19", "epm-emr-formplugin"));
            return;
        }
        ReportStatusEnum statusEnum = ReportStatusEnum.getEnumByNumber(itemKey);
        ReportStatusResponse response = ReportStatusHandler.updateReportStatus(
                Collections.singletonList(record), statusEnum, false, true, new ArrayList<>());

        Tuple<MultiLangEnumBridge, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
        if (CollectionUtils.isEmpty(response.getFailReports())) {
            // 清除报表记录缓存
            ReportThreadCache.removeReportRecordCache();

            setRefreshListFlag();
            updateReportListInfo(record.getLong("id"), statusEnum);
            this.getView().showSuccessNotification(tuple.p2);
        } else {
            if (MapUtils.isNotEmpty(response.getErrorMessages())) {
                // Failure messages are keyed by template number, so only this template's message
                // is shown.
                this.getView().showTipNotification(response.getErrorMessages().get(getTemplateModel().getTemplateBaseInfo().getNumber()));
            }
        }

        //报表上下文设置reportId
        getReportContext().setReportId(record.getLong("id"));
        setReportStatusBar(null);
        doLockControl( null, false);
        controlBtnVisible(true);
        writeLog(new OperationTypeInfo(itemKey, tuple.p1),  true);
    }

    /**
     * 修改报表信息
     * @param statusEnum 报表状态枚举
     */
    protected void updateReportListInfo(long reportId, ReportStatusEnum statusEnum) {
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        tabInfo.setReportListModifier(getUserId());
        tabInfo.setReportListModifytime(this.getCurrentSysTime());
        tabInfo.setReportListRptId(reportId);
        tabInfo.setReportListStatus(statusEnum.status());
        tabInfo.setReportId(reportId);
        cacherReportTabManager();
    }

    /**
     * 操作日志
     */
    protected void writeLog(OperationTypeInfo opName, boolean isSuccess) {
        String rptSchemeNum = this.getRptSchemeNum();
        MultiLangEnumBridge opDesc = isSuccess ?
            new MultiLangEnumBridge("%1$s%2$s【%3$s】报表操作成功。", "AbstractReportProcessPlugin_21", "epm-emr-formplugin",
                    rptSchemeNum, this.getReportRecordMemssage(), this.getTemplateMessage()) :
            new MultiLangEnumBridge("%1$s %2$s【%3$s】报表操作失败。", "AbstractReportProcessPlugin_22", "epm-emr-formplugin",
                    rptSchemeNum, this.getReportRecordMemssage(), this.getTemplateMessage());
        this.writeLog((IOperationTypeInfo) opName, opDesc);
    }

    /**
     * 获取报表方案编码
     */
    public String getRptSchemeNum() {
        // Empty when no scheme is set or the scheme cannot be loaded.
        String rptSchemeNum = "";
        long schemeId = getReportSchemeId();
        if (schemeId != 0) {
            DynamicObject object = ReportSchemeProvider.loadReportScheme(schemeId);
            if (object != null) {
                rptSchemeNum = object.getString("number");
            }
        }
        return rptSchemeNum;
    }

    /**
     * 获取报表信息
     */
    public String getReportRecordMemssage() {
        StringBuilder builder = new StringBuilder();
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        TranNumberHelper.handleECLogicWithoutBizModel(recordDimMems, getReportContext());
        recordDimMems.forEach((key, recordDimMember) -> {
            builder.append(recordDimMember.getNumber()).append(" ");
        });
        return builder.toString();
    }

    /**
     * 工具条-刷新
     */
    protected void itemClickFresh() {
        if(isNeedCloseConfirm()) {
            //未保存，是否需要保存当前报表？
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin"),
                    "change_confirm_refresh");
            return;
        }
        //刷新前缓存当前页签数据
        cacheDataBeforeSwitchRecord(getCurrentReportTabInfo());
        loadReport();
    }

    /**
     * Saves the sheet's data, then runs the template's business rules with the first member of
     * each page dimension in the template's business domain. Verification errors and rule messages
     * both end as KDBizException.
     */
    protected void saveOlapData(boolean isClearData){
        if(isNotCompletePageDimMember() || getReportContext() == null){
            return ;
        }

        long start = System.currentTimeMillis();
        OlapTraceServiceHelper.setTraceOpInfo(OlapDataAuditEventEnum.Report, null, getTemplateModel().getTemplateBaseInfo().getNumber());
        // Float values kept in the page cache are put back into the sheet manager before saving.
        VerifyResult verifyResult = getDataHandlerService(true).save(
                reloadFloatDataResult(getSheetManager()), isClearData);
        long saveTime = logUseTime(start, "MDDataHandlerServiceImpl save");

        if(verifyResult!=null && !verifyResult.isEmpty()){
            throw new KDBizException(verifyResult.toString());
        }

        //执行业务规则
        try {
            Map<String, Pair<Long, String>> dimMemMap = new HashMap<>(16);
            List<String> dims = TemplateProcessHelper.getDimsFromBizDomain(getModelId(),
                    getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
            getSheetManager().getFilterView().getPageDomain().getDimensions().forEach(dim -> {
                List<IDimMember> members = dim.getMembers();
                if(CollectionUtils.isNotEmpty(members) && dims.contains(dim.getNumber())
                && (!dim.isRelationField() || StringUtils.equals(dim.getFieldNum(), dim.getNumber()))){
                    dimMemMap.put(dim.getNumber(), Pair.onePair(members.get(0).getId(), members.get(0).getNumber()));
                }
            });
            Map<Long, String> ruleResult = EmrRuleExecuteServiceHelper.executeBizRules(getModelId(), getTemplateId(), dimMemMap);
            if(MapUtils.isNotEmpty(ruleResult)){
                // All rule messages are joined with line separators into one error.
                throw new KDBizException(String.join(System.lineSeparator(), ruleResult.values()));
            }
        } catch (Throwable ex){
            throwException(ResManager.loadKDString("报表执行业务规则出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_26", "epm-emr-formplugin"),
                    "executeBizRules:", ex);
        } finally {
            logUseTime(saveTime, "EmrRuleExecuteServiceHelper executeBizRules");
        }
    }

    /**
     * 设置异常提示内容
     * @param tips
     * @param prefix
     * @param ex
     */
    public void throwException(String tips, String prefix, Throwable ex) {

        String message;
        if(ex instanceof KDException) {
            message = ex.getMessage();
        } else {
            message = tips;
        }

        log.error(prefix + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex,100), ex);

        setModified(false);

        throw new KDBizException(message);
    }

	/**
	 * A null sheet manager is returned as is.
	 */
	protected ISheetManager reloadFloatDataResult(ISheetManager sheetManager) {
		if (sheetManager != null) {
			getRefreshService(false).resetAutoFloatVal(sheetManager, getPageCache());
		}
		return sheetManager;
	}

    /**
     * First step of saving. Permission and the yuan unit are checked, a save lock is taken, cell
     * values are pulled from the client (arriving in rangeValues), and invokeSaveEvent is queued
     * as a client callback. endSave releases the lock.
     */
    public void syncDataAndSave() {
        if (!hasPerm(false, true, true)) {
            return;
        }
        SpreadEasyInvoker easyInvoker = getEasyInvoker(true);
        // Saving is not allowed in a non-yuan unit.
        if (getUnitConversionService(easyInvoker).isYuan(getPageCache(), true)) {
            EmrDLockUtil.lockOpenReportWhenSave(getView().getPageId());
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).getRangeValuesFromSpread(getSheetManager());
        } else {
            return;
        }
        getEasyInvoker(true).invokeCallBack("invokeSaveEvent", false);
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractReportProcessPlugin_3", "epm-emr-formplugin", new Object[0])));
    }

    /**
     * Applies client values to the sheet manager and returns the changed cells as text. In compare
     * mode (set by diffCellValues), the text is only shown and nothing is cached.
     */
    public void rangeValues(String data) {
        long startTime = System.currentTimeMillis();
        String msg = SpreadDataModelUtil.rangeValuesSync(getModelId(), getReportContext(), data, getSheetManager());
        if ("true".equals(getPageCache().get("diffCellValues"))) {
            getPageCache().remove("diffCellValues");
            SpreadDataModelUtil.showMsgForm(getView(), msg);
            return;
        }
        logUseTime(startTime, "rangeValues");
		// The sheet manager is cached only when some cell actually changed.
		if (StringUtils.isNotEmpty(msg)) {
            cacheSheetManager();
            if (log.isInfoEnabled()) {
                log.info("rangeValues updated cells:" + msg);
            }
        }
    }

    /**
     * The compare flag makes the next rangeValues callback display the differences instead of
     * applying them.
     */
    public void diffCellValues() {
        getPageCache().put("diffCellValues", "true");
        new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).getRangeValuesFromSpread(getSheetManager());
    }

	protected abstract MemberDataType getCellDataType(Map<String, String> areaRangeId, String sign);

	public ISheet getEffectiveSheet() {
		return getSheetManager().getSheet();
	}

    /**
     * Second step of saving. OLAP data is saved and the spread JSON requested (arriving in
     * actionSaveSpreadJson). Failures are logged and rethrown through throwException; loading and
     * the save lock are always cleared.
     */
    public void invokeSaveEvent() {
        try {
            if (validateBeforeActionSave()) {
                saveOlapData(false);
                cacheSheetManager();
                invokeSaveSpreadJsonEvent();
            }
        } catch (Throwable e) {
            writeLog(new OperationTypeInfo("btn_save", OperationTypeEnum.SAVE.getName()), false);
            throwException(ResManager.loadKDString("报表保存出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_27", "epm-emr-formplugin", new Object[0]),
                "invokeSaveEvent:", e);
        } finally {
            endSave();
        }

	}


    public void invokeSaveSpreadJsonEvent() {
        // Without a report scheme there is no record to hold the JSON.
        if (getReportSchemeId() == 0) {
            return;
        }
        getEasyInvoker(true).invokeCallBack("actionSaveSpreadJson", true);
    }

    /**
     * Last step of saving: stores the record, refreshes the report, then resumes any tab switch
     * waiting for this save. The success tip appears only when every step completed.
     */
    public void actionSaveSpreadJson(String spreadJson) {
		boolean isSuccess = false;
		try {
			saveReportRecord(spreadJson, null);

			afterSaveReportData();

			afterSwitchTabChangeValue();// 保存基于Tab的数据
			isSuccess = true;
		} catch (Throwable t) {
			throwException(ResManager.loadKDString("报表保存出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_27", "epm-emr-formplugin", new Object[0]), "actionSaveSpreadJson:", t);
        } finally {
			if (isSuccess) {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AbstractReportProcessPlugin_4", "epm-emr-formplugin", new Object[0]));
			}
        }
    }

    /**
     * Stores the spread JSON in the report record. A new record is created when none exists, which
     * also flags the list for refresh. An existing record is reloaded in full and set to WEAVING.
     * Afterwards the context, tab list info, status bar and cached tab model are updated.
     */
    public void saveReportRecord(String spreadJson, DynamicObject record) {
		if (record == null) {
            record = queryReportRecord(null, null);
		}
		if (record == null) {
            record = ReportRecordHandler.createEmptyReportRecord(getReportContext(), getCurReportRecordDimMems());
            setRefreshListFlag();
        } else {
			// Reloaded by id so the full entity is saved.
			record = BusinessDataServiceHelper.loadSingle(record.getLong("id"), "emr_reportentity"); // 确保状态正确
			record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		}
        fillBigFieldForRecord(spreadJson, record);

        ReportRecordHandler.saveDynamicObject(record);

        setModified(false);
        getReportContext().setReportId(record.getLong("id"));

        updateReportListInfo(record.getLong("id"), ReportStatusEnum.WEAVING);
		ReportThreadCache.removeReportRecordCache();
        setReportStatusBar(null);
        getCurrentTabModel().setSpreadJson(spreadJson, getSheetManager());
        cacheSheetManager(getSheetManager());
        cacheCurrentTabModel();
    }

    public long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }

    public Lang getLang() {
        return RequestContext.get().getLang();
    }

    /**
     * Fills the record's large fields. When FloatLogicHelper says the JSON is not needed, both are
     * null. Otherwise the filter views are detached and collected into maps before serializing, so
     * the stored sheet manager excludes them, then restored afterwards.
     */
    private void fillBigFieldForRecord(String spreadJson, DynamicObject record) {
        boolean needSaveSpreadJson = FloatLogicHelper.isNeedSaveSpreadJson(getSheetManager(), getPageCache());
		FilterView filterView = getSheetManager().getFilterView();
		Map<String, FilterView> areaFilterViewMap = new HashMap<>(16);
		Map<String, List<IViewPointDimensionEntry>> viewMap = new HashMap<>(16);
		Map<String, List<IPageDimensionEntry>> pageMap = new HashMap<>(16);
        String json;
        String data;
		if (needSaveSpreadJson) {
			getSheetManager().setFilterView(null);
			DomainProvider.collectDomainFromSheetManager(getSheetManager(), areaFilterViewMap, viewMap, pageMap, true);
            json = spreadJson;
			data = TemplateModelJSONUtil.toJsonSheetManager(getSheetManager());
        } else {
            json = null;
            data = null;
        }
		ReportRecordHandler.fillBigFieldForRecord(getTemplateModel().getTemplateBaseInfo().getNameString(), json, data, record);
		if (needSaveSpreadJson) {
			getSheetManager().setFilterView(filterView);
			DomainProvider.fillDomainFromSheetManager(getSheetManager(), areaFilterViewMap, viewMap, pageMap);
		}
	}

    /**
     * A null or empty map means the current record members. Without a report scheme there is no
     * record, so null is returned.
     */
    public DynamicObject queryReportRecord(Map<String, ReportRecordDimMember> map, String select) {
        if (MapUtils.isEmpty(map))
			map = getCurReportRecordDimMems();
        if (getReportSchemeId() == 0)
            return null;
		return ReportRecordHandler.queryReportRecord(getReportContext(), map, select);
    }

    public LinkedHashMap<String, String> getRecordDimFromRptScheme() {
        // Fetched again while empty, so a scheme without record dimensions is queried on each
        // call.
        if (MapUtils.isEmpty(recordDimMap)) {
			recordDimMap = ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId());
        }
        return recordDimMap;
    }

	public void setRefreshListFlag() {
		// Tells beforeClosed to send changed list rows back to the list page.
		cacheTrueOrFalseFlag("refresh_list", true);
	}

    public long getReportSchemeId() {
		// 0 when the rptscheme form parameter is absent.
		Object o = getFormCustomParam("rptscheme");
        if (o != null)
			return LongUtil.toLong(o);
        return 0;
    }

	/**
	 * Refreshes after saving and waits for the async work. Cells are then marked unchanged, the
	 * modified flag cleared and the tab model cached before the success log.
	 */
	protected void afterSaveReportData() {
		refreshReport();
		getReportMultiThreadService().execute4Wait();
        SpreadMemberHelper.updateCellsNotChange(getSheetManager());

		setModified(false);
		cacheSheetManager();
		cacheCurrentTabModel();
		writeLog(new OperationTypeInfo("btn_save", OperationTypeEnum.SAVE.getName()), true);
	}


    /**
     * The same checks as syncDataAndSave, repeated because the save arrives in a separate
     * callback.
     */
    protected boolean validateBeforeActionSave() {
        if (!hasPerm(false, true, true)) {
            return false;
        }
        SpreadEasyInvoker easyInvoker = getEasyInvoker(true);
        return getUnitConversionService(easyInvoker).isYuan(getPageCache(), true);
    }

	protected void endSave() {
		getView().hideLoading();
		// Releases the lock taken in syncDataAndSave.
		EmrDLockUtil.unLockOpenReportWhenSave(getView().getPageId());
	}

	/**
	 * Handles panel toggles and filter links. Each hide/show pair sets its panel's visibility,
	 * hides the pressed button and shows its partner: hidepage hides pagedim and hidepage and
	 * shows showpage.
	 */
	@Override
	public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String sign = "";
        String otherKey = "";
        boolean isShow = false;
        switch (key) {
            case "show_more":
            case "show_less":
                // Remembers whether the overflow fields are expanded.
                cacheTrueOrFalseFlag("has_display_more", "show_more".equals(key) ? true : false);
                dealFieldPanelapLogic();
                break;

            case "refresh_currentpage":
				itemClickFresh();
                break;

            case "hidearea":
            case "showarea":
				sign = "dataareaflex";
                isShow = "showarea".equals(key);
                otherKey = isShow ? "hidearea" : "showarea";
                break;
            case "hideview":
            case "showview":
				sign = "viewdim";
                isShow = "showview".equals(key);
                otherKey = isShow ? "hideview" : "showview";
                break;
            case "hidepage":
            case "showpage":
				sign = "pagedim";
                isShow = "showpage".equals(key);
                otherKey = isShow ? "hidepage" : "showpage";
                break;
            case "hidefilterdim":
            case "showfilterdim":
				sign = "filterdim";
                isShow = "showfilterdim".equals(key);
                otherKey = isShow ? "hidefilterdim" : "showfilterdim";
                break;
            case "hidecellmsg":
            case "showcellmsg":
				sign = "cellmsg";
                isShow = "showcellmsg".equals(key);
                otherKey = isShow ? "hidecellmsg" : "showcellmsg";
                break;
            case "hideformula":
            case "showformula":
				sign = "formulamsg";
                isShow = "showformula".equals(key);
                otherKey = isShow ? "hideformula" : "showformula";
                break;
            case "hidein":
            case "showin":
				sign = "indicatorname";
                isShow = "showin".equals(key);
                otherKey = isShow ? "hidein" : "showin";
                break;
            case "hideds":
            case "showds":
				sign = "datasource";
                isShow = "showds".equals(key);
                otherKey = isShow ? "hideds" : "showds";
                break;
            case "labapplyfilter":
            case "labcancelfilter":
                // Applying or cancelling a filter refreshes data, so unsaved edits must be dealt
                // with first. The same key comes back as the confirm callback id.
                if (isNeedCloseConfirm()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
                            "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[0]), key);
                    return;
                }
                applyCondFilter("labapplyfilter".equals(key));
                break;
            case "condvaluedisp":
                clickCondValueDisp();

                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(sign)) {
            setVisible(isShow, new String[]{sign});
            setVisible(!isShow,false, new String[]{key});
            setVisible(isShow, true, new String[]{otherKey});
        }
    }

    /**
     * Applies or clears the active area's condition filter and refreshes only that area. Invalid
     * rows stop an apply with a tip.
     */
    private void applyCondFilter(boolean isApply) {
        IDataAreaSetting activeDataAreaSetting = getActiveDataAreaSetting();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_filtercond");
        if (activeDataAreaSetting == null || (isApply && !verifyFilterCond(entryEntity))) {
            return;
        }
        if (isApply) {
            setFilterCond(entryEntity, activeDataAreaSetting);
        } else {
            clearFilterCond(activeDataAreaSetting);
        }
        refreshSingleDataArea(activeDataAreaSetting, null);
        cacheFilterCondSetting();
    }

    private boolean verifyFilterCond(DynamicObjectCollection entryEntity) {
        // A non-empty message means the rows are invalid.
        String msg = CondFilterHelper.verifyFilterCond(entryEntity);
		if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    private void setFilterCond(DynamicObjectCollection entryEntity, IDataAreaSetting activeDataAreaSetting) {
		// Replaces the area's condition domain with one built from the entry rows.
		activeDataAreaSetting.getFilterView().setCondFilterDomain(CondFilterHelper.toCondFilterDomain(getModelId(), entryEntity));
    }

    private void clearFilterCond(IDataAreaSetting activeDataAreaSetting) {
		// An empty domain removes every condition.
		activeDataAreaSetting.getFilterView().setCondFilterDomain(new CondFilterDomain());
    }

    protected String getDimNumBySign(String sign) {
        // Null when the sign is not cached.
        return getReportAreaDimInfo(sign) == null ? null : getReportAreaDimInfo(sign).getDimNum();
    }

    public abstract List<String> getDimsForFlexPanelAp();

	/**
	 * Adds read-only text elements for the field scopes of a relation area's viewpoint entries.
	 * dimSize counts elements already placed. With dimSize 3, the first field goes to the common
	 * area (3 < 4) and the next ones to the more area when one is given.
	 */
	private void addFieldScopeDisplay(Area commArea, Area moreArea, IDataAreaSetting dsa, int dimSize) {
		if (dsa == null || !dsa.isRelation() || !CollectionUtils.isNotEmpty(dsa.getAreaViewpointmembentry())) {
			return;
		}

		BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum());
		Map<String, ReportAreaDimInfo> reportAreaDimInfoMap = new HashMap<>(16);
		for (IViewPointDimensionEntry entry : dsa.getAreaViewpointmembentry()) {
			// Entries without a field scope, or whose field is missing from the relation model,
			// are skipped.
			if (entry.getFieldScope() == null) {
				continue;
			}

			BizModelFieldBean fb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, entry.getNumber());
			if (fb == null) {
				continue;
			}

			String name = fb.getNameString();
			ReportAreaDimInfo areaDimInfo = new ReportAreaDimInfo(null, fb.getNumber(), name, null, false, false);
			areaDimInfo.setFieldScope(entry.getFieldScope());

			Element element = new TextEditElement(name, areaDimInfo.getSign(), fb.getNumber());
			element.setLock("new,edit,view");

			setCustomStyle(element, name);

			// the first four elements go to the common area, the rest to the "more" area
			if (dimSize++ >= 4 && moreArea != null) {
				moreArea.addElement(element);
			} else {
				commArea.addElement(element);
			}

			reportAreaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
		}

		// The field infos are merged into the cached area dimension info.
		cacheReportAreaDimInfo(reportAreaDimInfoMap, false);
	}

    /**
     * Adds one base-data element per dimension of the domain and caches its area dimension info.
     * Elements are locked when isLock is set, or for the main record dimension on the common page
     * of a scheme report. Elements whose number is in dims, or all when moreArea is null, go to
     * commArea.
     */
    protected void addDimF7Display(Area commArea, Area moreArea, boolean isLock, Domain domain, List<String> dims, boolean isFilterDim, boolean isCommonPage) {
        if (domain == null || domain.isEmpty())
            return;

        Map<String, ReportAreaDimInfo> reportAreaDimInfoMap = new HashMap<>(16);
        for (IDimension d : domain.getDimensions()) {
            if (StringUtils.isEmpty(d.getNumber()))
                return;

			ReportAreaDimInfo areaDimInfo = new ReportAreaDimInfo(d.getNumber(), d.getFieldNum(), d.getFieldName(),
					d.getUqCode(), isFilterDim, isCommonPage, d.getBizModelNum(), d.getRelatedAreas());
            String sign = areaDimInfo.getSign();
            String name = d.getFieldName() != null ? d.getFieldName() : d.getName();
            BaseEditElement element = new BaseEditElement(name, sign, d.getUqCode());
			if (isLock || (getReportSchemeId() != 0 && d.getNumber().equals(getMainDimNum()) && isCommonPage)) {
                element.setLock("new,edit,view");
            }

            // The first member becomes the control's value.
            if (!d.getMembers().isEmpty()) {
                IDimMember member = (IDimMember)d.getMembers().get(0);
                ReportRecordDimMember dimMember = ReportRecordDimMember.loadReportRecordDimMember(
                        EpbsThreadCache.findMemberBeanByNum(getModelId(), d.getNumber(), member.getViewNumber(), member.getNumber()), getModelId());

				// A numtomems map in ThreadCache, dimension number to member number, replaces that
				// member with the mapped one from the same view.
				Map<String, String> numMaps = (Map) ThreadCache.get("numtomems");
				if (numMaps != null && numMaps.containsKey(d.getNumber())) {
					MemberBean memberBean = EpbsMemberCacheHelper.get(getModelId(), d.getNumber())
							.getMember(dimMember.getViewNumber(), numMaps.get(d.getNumber()));
					if (Objects.nonNull(memberBean)) {
						dimMember.setId(memberBean.getId());
						dimMember.setNumber(memberBean.getNumber());
						dimMember.setName(memberBean.getName().getLocaleValue());
						if (memberBean.getParent() != null) {
							dimMember.setParentNum(memberBean.getParent().getNumber());
						}
					}
				}

                areaDimInfo.setDimMember(dimMember);
            }

			// Only area page dimensions can get the affected-areas tip.
			setCustomStyle(element, name, isCommonPage ? null : getPageTipsContent(d));
			if (dims.contains(d.isRelationField() ? d.getFieldNum() : d.getNumber()) || moreArea == null) {
				commArea.addElement(element);
            } else {
                moreArea.addElement(element);
            }
            reportAreaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
        }

        cacheReportAreaDimInfo(reportAreaDimInfoMap, false);
    }

    private String getPageTipsContent(IDimension d) {
		// With several business models, the tip lists the areas the dimension affects, translated
		// from original to current ranges.
		return multiBizModel() && CollectionUtils.isNotEmpty(d.getRelatedAreas()) ?
				ResManager.loadKDString("影响区域：%s", "AbstractReportProcessPlugin_31", "epm-emr-formplugin",
						new Object[]{d.getRelatedAreas().stream().map(e -> getAreaRangeMap(false).get(e)).collect(Collectors.toSet())})
				: null;
    }

    private Map<String, String> areaRangeMap = null;
    protected ITemplateService templateService;

    /**
     * Built on first use and reused afterwards.
     */
    private Map<String, String> getAreaRangeMap(boolean idAsKey) {
        if (areaRangeMap == null) {
            areaRangeMap = new HashMap<>(16);
			getSheetManager().getAreaRanges().forEach(e -> areaRangeMap.put(
					idAsKey ? e.getAreaRangeId() : e.getOriginalAreaRange(), e.getAreaRange()));
        }
        return areaRangeMap;
    }


	private void setCustomStyle(Element element, String name) {
		setCustomStyle(element, name, null);
	}


	/**
	 * Base-data page controls share one layout: left-aligned, 150px wide, 12px fonts, no
	 * quick-add, and update events fired. With a tip the control shows it; without one the label
	 * width is cleared.
	 */
	private void setCustomStyle(Element element,String name,String tipsContent){
		element.setCustomStyle(f->{
			FieldAp newfilap = (FieldAp) f;
			// 下拉框的快速添加
			newfilap.setQuickAddNew(false);
			newfilap.setFireUpdEvt(true);
			newfilap.setFieldTextAlign("left");
			newfilap.setTextAlign("left");
			newfilap.setAlignSelf("left");
			newfilap.setWidth(new LocaleString("150px"));
			if(tipsContent!=null){
				Tips tips =new Tips("text", "0");
				tips.setContent(new LocaleString(tipsContent));
				newfilap.setCtlTips(tips);
			}
			else{
				newfilap.setLabelWidth(new LocaleString(""));
			}
			newfilap.setFieldFontSize(12);
			newfilap.setFontSize(12);
			newfilap.setLabelDirection("");
			newfilap.setStyle(getDefaultStyle());
		});
	}
	
	public ReportAreaDimInfo getReportAreaDimInfo(String sign) {
		return getReportAreaDimInfos().get(sign);
	}

	protected Map<String, ReportAreaDimInfo> getReportAreaDimInfos() {
		// Deserialized from the page cache on each call, so callers must write changes back
		// through the cache methods.
		if (StringUtils.isNotEmpty(getPageCache().get("ReportAreaDimInfo"))){
			return (Map<String, ReportAreaDimInfo>) deSerializedBytes(getPageCache().get("ReportAreaDimInfo"));
		}else {
			return new HashMap<>(16);
		}
	}

	/**
	 * Read-modify-write of the whole cached map for one entry.
	 */
	public void cacheSingleAreaDimInfo(ReportAreaDimInfo areaDimInfo) {
		if (areaDimInfo != null) {
			Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();
			areaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
			getPageCache().put("ReportAreaDimInfo", toByteSerialized(areaDimInfoMap));
		}
	}

	/**
	 * 缓存页面维度信息
	 * @param map
	 * @param isClear
	 */
	public void cacheReportAreaDimInfo(Map<String, ReportAreaDimInfo> map, boolean isClear) {
		if (isClear) {
			getPageCache().remove("ReportAreaDimInfo");
		} else if (MapUtils.isNotEmpty(map)) {
			Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();
			areaDimInfoMap.putAll(map);
			getPageCache().put("ReportAreaDimInfo", toByteSerialized(areaDimInfoMap));
		}
	}

	/**
	 * Signs of the fields after the fourth non-icon element are stored as overflow fields. With
	 * six fields, the fifth and sixth are stored; with four or fewer the entry is removed.
	 */
	public void cacheMoreFields(Area area){
		List<String> moreFields = new ArrayList<>(16);
		Set<String> sets = Sets.newHashSet(new String[] { "show_more",
				"show_less", "refresh_currentpage" });
		int size = 0;
		for (Element element : area.getElementListList()) {
			if (sets.contains(element.getSign())) {
				continue;
			}
			if (size >= 4) {
				moreFields.add(element.getSign());
			}
			size++;
		}
		if (CollectionUtils.isNotEmpty(moreFields)) {
			getPageCache().put("more_field_signs", toByteSerialized(moreFields));
		} else {
			getPageCache().remove("more_field_signs");
		}
	}

	public List<String> getMoreFieldSigns() {
		if (StringUtils.isNotEmpty(getPageCache().get("more_field_signs"))){
			return (List<String>) deSerializedBytes(getPageCache().get("more_field_signs"));
		}else {
			return new ArrayList<>(16);
		}
	}

	protected ReportModelTypeEnum getLoadReportModelType(){
		// Query-opened reports load the template model; others load the report model.
		return isFromQuery()?ReportModelTypeEnum.REALTEMPLATE:ReportModelTypeEnum.REPORT;
	}

	public void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	/**
	 * Builds the report tab control from the manager's tabs, in iteration order. It adds a loading
	 * tip and makes every tab page closable.
	 */
	private void contructReportTab(){
		TabAp tabap = new TabAp();//页签1
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys=new ArrayList<>();

		Iterator<ReportTabInfo> it =
				getReportTabInfoManager().iterator();
		while(it.hasNext()){
			ReportTabInfo tab = it.next();
			TabPageAp page =new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
			tab.setSelected(true);
		}

		Map<String, Object> features = tabap.createControl();
		Map<String,Object> busyTips=new HashMap<>(1);
		busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍候...", "AbstractReportProcessPlugin_5" , "epm-emr-formplugin", new Object[0]));
		features.put("busyTip",busyTips);
		getView().updateControlMetadata("reporttab", features);

		Map<String,Object> closeMap=new HashMap<>();
		closeMap.put("closable",true);
		keys.forEach((key)->{
			getView().updateControlMetadata(key, closeMap);
		});
	}

	/**
	 * The manager is kept for the rest of this instance once resolved.
	 */
	protected ReportTabManager getReportTabInfoManager() {
		if(manager!=null) {
			return manager;
		}
		manager = cacheService.getReportTabInfoManager();
		if(manager==null){
			manager = new ReportTabManager();
		}

		return manager;
	}

	/**
	 * Initial setup: takes the open-report lock, builds the tab environment, hides rows and
	 * columns, and disables upload, export and lock-cell toolbar items. Errors go through
	 * throwException.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// 锁版本
			EmrDLockUtil.lockOpenReport(this.getView().getPageId());

			super.afterCreateNewData(e);
			initReportTabEnv();
			initHideShowRowCols(); // 隐藏行列
			// 报表的导入，导出，锁定单元格都不能用
			getSpreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.UPLOADFILE,ToolBarItemsEnum.EXPORTFILE,ToolBarItemsEnum.LOCKCELLS),new ArrayList<>());
		}  catch (Throwable ex) {
			throwException(ResManager.loadKDString("报表初始化出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_28" , "epm-emr-formplugin", new Object[0]), "afterCreateNewData:", ex);
		}

	}

	/**
	 * Lazy fields are reset first, record dimensions cached before tabs are built, and the
	 * postman's selected template becomes the active tab.
	 */
	public void initReportTabEnv(){

		resetModel2Null();
		AbstractReportPostman postman = getReportPostman();
		//缓存报表的固定维度
		cacheReportRecordDimensions(postman);

		//初始化页签
		initReportTabInfoByPostman(postman);
		contructReportTab();

		//设置第一个页签为选中状态
		setFirstReportTab2Selected(postman.getSelectTemplateId());
	}

	/**
	 * The postman is looked for in the page cache, then the reportpostman form parameter, then
	 * templates published under publishId. In the publishId case the model id is also cached. A
	 * missing postman throws.
	 */
	public AbstractReportPostman getReportPostman(){
		if(postman==null){
			String postmanSerial  = getPageCache().get("reportpostman");
			if(StringUtils.isEmpty(postmanSerial))
				postmanSerial = (String)getFormCustomParam("reportpostman");
			if(StringUtils.isEmpty(postmanSerial)){
				//如果当前页面没有获取到报表邮递员，则尝试从已分配的映射关系中获取报表信息
				Long publishId = IDUtils.toLong(getFormCustomParam("publishId"));
				if(IDUtils.isNotNull(publishId)){
					postman = ReportPostmanFactory.getReportPostmanByTemplate(PublishedMenuHelper.getTemplateIds(publishId));
					if(postman!=null){
						getPageCache().put("KEY_MODEL_ID", postman.getModelId() + "");
					}
				}
			}else{
				postman =  (AbstractReportPostman)deSerializedBytes(postmanSerial);
			}
			if(postman==null)
				throw new KDBizException("not found ReportPostman Info!");
		}
		return postman;
	}

	public void updateAbstractReportPostman(AbstractReportPostman postman){
		 // Stores the serialized postman so getReportPostman in later requests sees the update.
		 getPageCache().put("reportpostman", toByteSerialized(postman));
	}

	//把报表的固定维度存起来
	public void cacheReportRecordDimensions(AbstractReportPostman postman){
		Map<String,ReportRecordDimMember> dimMap = new HashMap<>(16);
		long modelId = LongUtil.toLong(postman.getModelId());
		postman.getReportRecordDimMap().forEach((k,v)->{
			MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId,k,LongUtil.toLong(v));
			dimMap.put(k,ReportRecordDimMember.loadReportRecordDimMember(memberBean,modelId));
		});
		updateReportRecordDimensions(dimMap);
	}

	public void updateReportRecordDimensions( Map<String,ReportRecordDimMember>  dimMap){
		if(MapUtils.isEmpty(dimMap)){
			getPageCache().remove("reportRecordDimension");
		}else{
			getPageCache().put("reportRecordDimension",toByteSerialized(dimMap ));
		}
		// The memo is dropped so the next read uses the new cache entry.
		reportRecordDimMemberMap = null;
	}

	/**
	 * 获取报表的固定维度
	 * @return
	 */
	public Map<String,ReportRecordDimMember> getReportRecordDimensions(){
		if(reportRecordDimMemberMap==null&&!isFromQuery()){
			reportRecordDimMemberMap =(Map<String,ReportRecordDimMember>)deSerializedBytes(getPageCache().get("reportRecordDimension"));
			//动态多页签模式, 缓存中主表主表维度成员会被覆盖
			if(getReportPostman().isSortByTemplate() && getCurrentReportTabInfo()!=null){
				//1. 获取主表维度
				String mainDImNum= getMainDimNum();
				//2. 再跟新成页签的主表维度成员
				ReportRecordDimMember member = getCurrentReportTabInfo().getFilterVal(mainDImNum);
				if(member!=null){
					reportRecordDimMemberMap.put(mainDImNum, member);
				}
			}
		}
		return reportRecordDimMemberMap;
	}

	/**
	 * 根据页面视图获取报表的维度成员
	 * @return
	 */
	public Map<String,ReportRecordDimMember> getPageViewDimMems(Map<String,ReportRecordDimMember> map){
		// Member values come from the current sheet's filter view.
		return SpreadMemberHelper.getPageViewDimMems(map,
				getSheetManager().getFilterView(),this.getModelId());
	}

	public Map<String,ReportRecordDimMember> getCurReportRecordDimMems(){
		return getPageViewDimMems(getReportRecordDimensions());
	}

	/**
	 * Replaces all tabs with one per postman pair, named from the sort entity. Report list ids are
	 * assigned by position, so pair index n takes the n-th list id when one exists.
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman postman){
		getReportTabInfoManager().releaseAll();
		//查询排序主键对应的名称等信息
		Map<Object,DynamicObject> namesMap = collectSortNameByIds(postman);
		int index = 0;
		for(Pair<Object, Object> e : postman.getPairs()){
			String tabName = "";
			DynamicObject object =  namesMap.get(postman.querySortPrimaryPK(e));
			if(object!=null){
				tabName = object.getString("name");
			}
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),tabName,e.p2,
					postman.getTemplatePK(e),getLoadReportModelType());

			//返回对象填充报表信息
			postman.fillMainEntityToReportTabInfo(tabInfo, e);
            // 设置报表记录id
			if(postman.getReportListId().size() > index)
                tabInfo.setReportListId((Long)postman.getReportListId().get(index));
            index ++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}

	/**
	 * Sort keys of all pairs are loaded in one query, with fewer fields when sorting by template.
	 * Keys that match no row are simply absent from the map.
	 */
	public Map<Object,DynamicObject> collectSortNameByIds(AbstractReportPostman postman){
		//根据排序方案id查询name
		Map<Object,DynamicObject> nameMap = new HashMap<>(16);
		Set<Object> ids = new HashSet<>();
		postman.getPairs().forEach((e)->{
			ids.add(postman.querySortPrimaryPK(e));
		});
		if(!ids.isEmpty()){
			String tmplSelector = "id,name,number";
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
					postman.isSortByTemplate()?tmplSelector:entitySelector, new QFilter[] { new QFilter("id","in",ids) });
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}

	private void setFirstReportTab2Selected(Object selectTemplateId){

		// The tab holding the postman's selected template is activated and stored as selected.
		ReportTabInfo tabInfo = getReportTabInfoManager().searchTabByTemplateId(selectTemplateId);
		getReportTabInfoManager().setSelectReportTabInfo(tabInfo.getTabKey());
		cacherReportTabManager();
		Tab reporttab = this.getControl("reporttab");
		reporttab.activeTab(tabInfo.getTabKey());
	}

	public ITemplateModel<T> getTemplateModel(){

		// Read from the page cache when present; otherwise loaded from the template cache, the
		// model id cached, and the template cached.
		if(templateModel == null){
			String str  = getPageCache().get("MULTISHEET_TEMPLATE_MODEL");
			if(StringUtils.isNotEmpty(str)){
				templateModel = (ITemplateModel<T>)deSerializedBytes(str);
			}else{
				templateModel = TemplateCacheHelper.get(getModelId(), getTemplateId());
				getPageCache().put("KEY_MODEL_ID", getModelId()+"");
				cacheTemplateModel();
			}
		}
		return templateModel;
	}

	/**
	 * 缓存模板模型
	 *
	 */
	public void cacheTemplateModel() {
		// A null model writes nothing.
		if(templateModel!=null) {
			getPageCache().put("MULTISHEET_TEMPLATE_MODEL", toByteSerialized(templateModel));
		}
	}

	protected Long getTemplateId() {
		// 0 when no tab is selected.
		if(getCurrentReportTabInfo()==null){
			return 0L;
		}
		return IDUtils.toLong(getCurrentReportTabInfo().getTemplateId());
	}

	public ITemplateService getTemplateService(){
		// Created once with the subclass member service.
		if(null==templateService){
			templateService=TemplateServiceImpl.getInstance(getTemplateMemberService());
		}
		return templateService;
	}

	@Override
	public long getModelId() {
		// The form parameter takes priority; the page cache value written by getReportPostman and
		// getTemplateModel is the fallback.
		Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if(IDUtils.isNull(modelId))
			modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		return modelId;
	}

	/**
	 * 获取泛型实际的类型
	 * @return
	 */
	public Class<T> getTemplateClass(){
		// Resolved from the first type argument of the subclass.
		return getClazz(0);
	}

	@Override
	public String getSpreadKey() {
		// Every spread command of this plugin targets the control with this key.
		return "report";
	}

	protected abstract IReportTabModelDataProvider getTabModelDataProvider();

	public abstract ITemplateMemberService getTemplateMemberService();

	/**
	 * Business model of the first data area that fully contains the selection; 0 when there is no
	 * selection or no such area.
	 */
	public Long getBizModelId(){
		SpreadSelector spreadSelector = getSpreadSelector(getSpreadKey(), false);
		if(null != spreadSelector){
			RangeModel curRangeModel = new RangeModel(spreadSelector.getRect());
			for(IDataAreaSetting m : getSheetManager().getAreaRanges()){
				RangeModel dataRange = new RangeModel(m.getAreaRange());
				if (dataRange.checkIsInArea(curRangeModel)) {
					return EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(m.getBizModelNum()).getId();
				}
			}
		}
		return 0L;
	}

	protected kd.epm.emr.business.template.dimension.IDimension getDimByNumber(String dimNumber) {
		return getTemplateMemberService().getDimension(dimNumber);
	}

	/**
	 * Throws for unknown signs. When the control already holds a base-data value, its id is
	 * preselected.
	 */
	protected MemberF7Parameter getPageDimF7ParamBySign(String sign){
		ReportAreaDimInfo areaDimInfo = getReportAreaDimInfo(sign);
		if(areaDimInfo==null)
			throw new KDBizException("not find sign");
		MemberF7Parameter f7Param = getPageDimF7Param(areaDimInfo);
		Object object;
		if((object = getValue(sign))!=null && object instanceof DynamicObject){
			DynamicObject dyo = (DynamicObject)object;
			f7Param.setSelectId(dyo.getLong("id"));
		}
		return f7Param;
	}

	/**
	 * 组装弹出框成员f7
	 * @param areaDimInfo
	 * @return
	 */
	protected MemberF7Parameter getPageDimF7Param(ReportAreaDimInfo areaDimInfo){
		String dimNum = areaDimInfo.getDimNum();
		String fieldNum = areaDimInfo.getFieldNum();
		MemberF7Parameter p = getTemplateMemberService().getMemberF7Parameter(dimNum);


		List<Long> views = new ArrayList<>(16);
		//普通维度，按照页面维度进行过滤
		List<QFilter> qFilters = new ArrayList<>(16);


		IPageDimensionEntry pageDimensionEntry = null;
		IDataAreaSetting dsa = null;
		boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
		//公共页面和过滤维度取公共页面成员范围，其余取当前数据区域的页面维度
		if(areaDimInfo.isCommonPage()||areaDimInfo.isFilterDim()){
			String bizModelNum =isNewCreateField?areaDimInfo.getBizModelNum():null;
			pageDimensionEntry = getSheetManager().getCommonPageEntry(getModelId(),dimNum,fieldNum,bizModelNum);
		}else{
			dsa = getActiveDataAreaSetting();
			pageDimensionEntry = getPageDimensionByDimNum(areaDimInfo,dsa);
		}

		if(pageDimensionEntry!=null&&CollectionUtils.isNotEmpty(pageDimensionEntry.getMembers())){
			qFilters.add(addMemberRangeFilter(pageDimensionEntry));

			views.addAll(SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(),dimNum,pageDimensionEntry.getMembers()));
		}

		//公共或过滤维度，按报表方案的成员范围过滤
		if(!isNewCreateField&&pageDimensionEntry!=null&&pageDimensionEntry.isCommonOrFilterDim()){
			List<IDimensionMember> memberRanges = ReportSchemeProvider.getMemberRanges(getReportSchemeId(),dimNum);
			if(CollectionUtils.isNotEmpty(memberRanges)){
				qFilters.add(addMemberRangeFilter(ReportSchemeProvider.toPageMemberEntries(getModelId(),dimNum,memberRanges)));
				views.clear();
				views.addAll(
						SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(),dimNum,memberRanges));
			}
		}

		//设置数据区域的业务模型id
		if(dsa!=null){
			p.setBizModelId(EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum()).getId());
		}
		// 添加视图范围过滤
		SpreadMemberHelper.addViewQFilterForF7Param(p,qFilters,views,false);
		return p;
	}


	/**
	 * Proxy over the real page cache, created once and registered as the view's IPageCache
	 * service. proxy keeps the wrapper so its contents can be pushed and the original cache
	 * restored.
	 */
	private IPageCache pageCacheProxy = null;
	private IPageCacheProxy.PageCacheProxy proxy;

	@Override
	public IPageCache getPageCache(){
		if(isOpenPageCacheProxy()){
			if(pageCacheProxy==null){
				// The proxy is registered with the view so other code asking the view for
				// IPageCache gets the same proxy.
				IPageCacheProxy.PageCacheProxy proxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
				pageCacheProxy = proxy.getProxy();
				this.proxy = proxy;
				this.getView().addService(IPageCache.class,pageCacheProxy);
			}
			return pageCacheProxy;
		}else{
			return super.getPageCache();
		}
	}

	/**
	 * 推送代理中的页面缓存
	 */
	public void pushCache(){
		// Public entry to forcePushCache.
		forcePushCache();
	}

	protected void forcePushCache(){
		// beforeDestroy runs first, so the current tab model is stored in the cache before the
		// proxy's pushCache runs.
		if(proxy!=null){
			this.beforeDestroy();
			proxy.pushCache();
		}
	}

	/**
	 * Writes the current tab model through its cache method only when cacheSheetManager ran since
	 * the last write, then clears the flag.
	 */
	protected void beforeDestroy() {
		//销毁页面时，先缓存当前的模型
		if(isCacheSpreadModel){
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel=false;
	}
	public boolean isOpenPageCacheProxy() {
		// Proxying is on for this class; subclasses can return false to use the plain page cache.
		return true;
	}
	/**
	 * When a proxy exists, its contents are pushed and the original page cache is restored as the
	 * view's service before the base class is destroyed.
	 */
	@Override
	public void destory() {
	    // 反写
	    if (isOpenPageCacheProxy()) {
		    if (proxy != null) {
				forcePushCache();
				getView().addService(IPageCache.class, proxy.getOriginalPageCache());
			}
		}
		super.destory();
    }

	/**
	 * A failing row or column check cancels the operation and shows its message. An allowed
	 * operation sets rev on the info and clears special-cell marks (isMark false);
	 * updateRowAndCol2View marks them again afterwards.
	 */
	@Override
	public void rowColOperationCheck(NotifyEvent notifyEvent) {
		try {
			TemplateAreaManagerHelper.rowColOperationCheck(notifyEvent, getSheetManager(), true);
		} catch (Exception e) {
			notifyEvent.setCancel(true);
			getView().showTipNotification(e.getMessage());
		} finally {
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
		// The active area is read before the adjustment and its possibly shifted range stored
		// again, so the same area stays active.
		IDataAreaSetting dsa = getActiveDataAreaSetting();
		TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), getSheetManager(), askExcuteInfo,true);
		if (dsa != null) {
			setActiveArea(dsa.getAreaRange());
		}
	}

	/**
	 * After rows or columns change, marks are reapplied, area combos reloaded and the report
	 * flagged modified. Paging runs only when the change was not an auto-float.
	 */
	@Override
	public void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
		super.updateRowAndCol2View(view, spreadKey, excuteinfo);
		markSpecialCells(excuteinfo,true);
		//更新数据区域切换框
		loadDataAreaComboItems(getSheetManager().getAreaRanges(), getActiveArea(), true);
		if (!excuteinfo.isAutoFloat()) {
			afterPaging();
		}
		setModified(true);
	}

	/**
	 * 在页面上显示当前的表单模型
	 */
	public void reportDataSave() {
		// Target of the registered shortcut of the same name; displays the current sheet manager
		// model.
		TemplateModelJSONUtil.showSheetManager(getView(),getSheetManager());
	}
	
	protected boolean isModified() {
		return this.isReportModified;
	}
	
	public boolean isReportModified() {
		return isTrueFlagInCache("is_modify");
	}
	
	/**
	 * False is always written. True is written only when the flag is not already true, which
	 * avoids rewriting the cache on every edit.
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
			ReportTabInfo tabInfo = new ReportTabInfo(pm.getTabKey(e), nameMap.get(pm.querySortPrimaryPK(e))
					.getString("name"), e.p2, pm.getTemplatePK(e), getLoadReportModelType());
			pm.fillMainEntityToReportTabInfo(tabInfo, e);
			String tabKey = getReportTabInfoManager().addReportTab(tabInfo);
			// When addReportTab returns an empty key, the tab info's own key is used and, for
			// template postmen, its main dimension is registered on this page's postman.
			if (StringUtils.isEmpty(tabKey)) {
				tabKey = tabInfo.getTabKey();
				if (pm instanceof TemplateReportPostman) {
					getReportPostman().addTemplateToMainDimMap(e.p1, ((TemplateReportPostman) pm).getMainDimNum(e.p1));
				}
			}
			if (CollectionUtils.isEmpty(newTabSelKey)) {
				newTabSelKey.add(tabKey);
			}
		});
		// The registered main dimensions are stored with the postman so later requests see them.
		if (pm instanceof TemplateReportPostman) {
			updateAbstractReportPostman(getReportPostman());
		}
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
		if (getReportTabInfoManager().getTabCount() == 1) {
			getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
			cacheCurrentTabModel();
			cacherReportTabManager();
		}
		forcePushCache();
	}

	/**
	 * Asks to save unsaved changes, points the page back to its list page, and returns the changed
	 * list rows when the refresh flag is set. The flag is then cleared so rows are not returned
	 * twice.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
        if(getCurrentReportTabInfo() != null && isNeedCloseConfirm()) {
        	showMessageBeforeClose(e);
        }
        String listPageID = (String) getFormCustomParam("listPageID");
        boolean needRefresh = StringUtils.isNotEmpty(listPageID) 
        		&& isTrueFlagInCache("refresh_list");
        getView().getFormShowParameter().setParentPageId(listPageID);
        if (needRefresh) {
        	Map<Long, Map<String, Object>> refreshRecords = new HashMap<>(16);
        	getReportTabInfoManager().iterator().forEachRemaining(tab -> {
        		if (tab.isModifiedReportListRecord()) {
        			refreshRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
        		}
        	});
        	if (!refreshRecords.isEmpty()) {
        		getView().returnDataToParent(refreshRecords);
        	}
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
	
	/**
	 * Runs only on Yes. The record is deleted in a transaction, and beforeDelReport returning
	 * false ends the whole method. The sheet data is then cleaned, the cleared data saved, and the
	 * report reloaded from its template as UNWEAVE.
	 */
	public void doAllClean(MessageBoxClosedEvent e) {
		if (MessageBoxResult.Yes == e.getResult()) {
		    try (TXHandle tx = TX.required("btn_allclean")) {
		    	try {
		    		DynamicObject record = queryReportRecord(getCurReportRecordDimMems(), "id");
		    		if (record != null) {
		    			if (!beforeDelReport(record)) {
		    				return;
		    			}
		    			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("emr_reportentity"),
		    					new Object[] { record.getLong("id") });
		    			ReportThreadCache.removeReportRecordCache();
		    		}
		    	} catch (Throwable t) {
		    		// The transaction is rolled back before the error is rethrown, so a failed
		    		// delete leaves the record in place.
		    		tx.markRollback();
		    		throwException(ResManager.loadKDString("报表执行整表清除出现异常，请联系运维人员处理。",
		    				"AbstractReportProcessPlugin_29", "epm-emr-formplugin", new Object[] {}), "doAllClean:", t);
		    	}
			}
            // Runs after the transaction block, also when no record existed.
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
		// Extension hook; false stops the clean before anything is deleted.
		return true;
	}

	/**
	 * Yes saves, and a successful save resumes a waiting tab switch through actionSaveSpreadJson.
	 * No discards edits and then closes the page, reloads, resumes the tab switch or closes the
	 * tab, depending on the callback id. Filter and member-change prompts only discard, so the
	 * user repeats the action.
	 */
	public void dealChangeConfirmCallBack(MessageBoxClosedEvent e) {
		if (MessageBoxResult.Yes == e.getResult()) {
			invokeSaveEvent();
		} else {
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

	/**
	 * Replays a tab switch parked in tabkey_ready. The flag and parked key are cleared and the
	 * cache pushed. Selecting the target tab then fires reportTabSelected again, which now passes
	 * the unsaved-change check.
	 */
	protected void afterSwitchTabChangeValue() {
		String targetKey = getPageCache().get("tabkey_ready");
		if (StringUtils.isNotEmpty(targetKey)) {
			setModified(false);
			getPageCache().remove("tabkey_ready");
			forcePushCache();
			registerTabListener("reporttab", targetKey);
			registerTabListener("basetabap", null);
		}
	}

	/**
	 * The flag records that closing was asked. When isOtherController is true, the close is
	 * cancelled until the user answers.
	 */
	protected void showMessageBeforeClose(BeforeClosedEvent e) {
		cacheTrueOrFalseFlag("change_confirm_close", true);
		if (isOtherController()) {
			e.setCancel(true);
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[] {}),
					"change_confirm_close");
		} else {
			e.setCancel(false);
		}
	}

	protected boolean isOtherController() {
		// Subclasses return false to close without the prompt.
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

	/**
	 * Releases this page's stored mutex key, asks to save when closing the selected tab with
	 * edits, then closes it. The open-report lock is held throughout and released in finally.
	 */
	private void closeTab(String key) {
		lockOrUnLockReport(true);
		try {
		if (StringUtils.isNotEmpty(key) && !isFromQuery()) {
            String localMutexKey = getLocalMutexKey();
            if (StringUtils.isNotEmpty(localMutexKey)) {
                releaseOldMutexLock(localMutexKey);
    			this.easyReleaseMutex(localMutexKey, false);
            }
		}
		String curSel = getPageCache().get("tabkey_selected");
		// Closing a tab other than the selected one never prompts, since only the selected tab can
		// have unsaved edits.
		if (key.equals(curSel) && isNeedCloseConfirm()) {
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[] {}),
					"change_confirm_close_tab");
			return;
		}
		closeReportTab(key);
		} finally {
			lockOrUnLockReport(false);
		}
	}

	protected boolean needAutoSave() {
		// Only editable, modified, unlocked reports count.
		return !isFromQuery() && isModified() && !isMutexLock(null);
	}

	public boolean isNeedCloseConfirm() {
		return needAutoSave() && hasPerm(false, false, true);
	}

	/**
	 * Returns whether the user may act. Query pages and mutex-locked tabs are refused without a
	 * tip. Otherwise a non-null lock result denies and can show its tip. Button visibility is
	 * updated on every call.
	 */
	public boolean hasPerm(boolean isUpdateStatus, boolean isShowTips, boolean isSaveMDData) {
		boolean hasPerm = true;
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
		controlBtnVisible(hasPerm);
		return hasPerm;
	}

	public void closeAllReportTab(String keys) {
		JSONArray keyArray = JSONArray.parseArray(keys);
		// Closing every tab closes the page; otherwise each named tab releases its mutex and is
		// closed.
		if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
			getView().close();
		} else {
			
			for (Object o : keyArray) {
				JSONObject jsonObject = (JSONObject) o;
				String closeKey = jsonObject.getString("id");
				if (closeKey != null) {
					releaseOneMutexByTab(getReportTabInfoManager().searchTab(closeKey));
					closeReportTab(closeKey);
				}
			}
		}
	}

	/**
	 * Closes one tab and clears its paging and unit caches. The selected tab stays selected unless
	 * it is the one closed; then the tab chosen by getLastTabKey is activated. When no tab is
	 * left, handleNonLastTabKey closes the page.
	 */
	public void closeReportTab(String tabKey) {
		if (StringUtils.isNotEmpty(tabKey)) {
			ReportTabManager reportTabManager = getReportTabInfoManager();
			PagingService.clearPageCacheByReportTabInfo(reportTabManager.searchTab(tabKey), getPageCache()); //清除页签的分页缓存
			AmountUnitConversionService.clearAmountUnitCache(getPageCache(), tabKey);
			reportTabManager.releaseByKey(tabKey);
			cacheService.release(new String[] { tabKey });
			cacheService.cacheReportTabInfoManager(reportTabManager);
			String lastTabKey = reportTabManager.getLastTabKey(tabKey);
			if (getCurrentReportTabInfo() != null) {
				String currentTabKey = getCurrentReportTabInfo().getTabKey();
				if (!tabKey.equals(currentTabKey)) {
					lastTabKey = currentTabKey;
				}
			}
			if (lastTabKey != null) {
				if (!lastTabKey.equals(getPageCache().get("tabkey_selected"))) {
					getPageCache().put("tabkey_selected", lastTabKey);
					reportTabManager.setSelectReportTabInfo(lastTabKey);
					cacheService.cacheReportTabInfoManager(reportTabManager);
					Tab tab = this.getControl("reporttab");
					tab.activeTab(lastTabKey);
				}
				// The client removes the tab only after the new selection has been applied.
				getView().executeClientCommand("closeTab", new Object[] { tabKey });
			} else {
				handleNonLastTabKey(tabKey);
			}
		}
	}
	
	protected void handleNonLastTabKey(String tabKey) {
		// Default: closing the last tab closes the page.
		getView().close();
	}
	
	@Override
	public void updateFormula(Object formulaJson) {
		// The sheet manager is cached only when a formula actually changed.
		if (SpreadJsonHelper.updateFormula(formulaJson, getSheetManager())) {
			cacheSheetManager();
		}
	}
	
    protected String getMainDimNum() {
        // Template postmen look up the main dimension per template, and only while a tab is
        // selected.
        if (getReportPostman() instanceof TemplateReportPostman && getCurrentReportTabInfo() != null) {
            return ((TemplateReportPostman) getReportPostman()).getMainDimNum(getTemplateId());
        }
        return getReportPostman().getMainDimNum();
    }
    
	/**
	 * Any value of the fromQuery form parameter puts the page into read-only query mode.
	 */
	public boolean isFromQuery() {
		return getFormCustomParam("fromQuery") != null;
	}

	/**
	 * Empty memory for page sources without user memory. Otherwise the memory is keyed by app,
	 * business entity and model, and remembers the template and dimension-value fields.
	 */
	public UserMemoryBean initUserMemoryBean() {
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
		// Cached in the view's own page cache, not the proxy, and created on first use.
		return UserQuerySelectHelper
				.getUserMemoryCache(getView().getPageCache(), () -> initUserMemoryBean());
	}
	
	/**
	 * Field name under which dimension members are kept in user memory.
	 */
	public String getLinkKey4DimMem() {
		return "dimvals";
	}

	public void saveOneDimUserMemory(String fieldNum, long memId) {
		// Ignored for page sources without user memory.
		if (PageSourceEnum.isSupportUserMemory(getPageSource())) {
			ReportUserMemoryService.saveOneDimUserMemory(fieldNum, memId, this::getUserMemoryBean, getPageCache(), getLinkKey4DimMem());
		}
	}


    public PageSourceEnum getPageSource() {
		// Subclasses opened from other sources override this.
		return PageSourceEnum.REPORT;
	}
    
    /**
     * 注册右键菜单命名
     */
    public void registerRightClickMenu() {
    	// Target of the registered right-click shortcut; opens the menu configuration list as a
    	// modal.
    	ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("emr_report_rightclickmenu");
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(listShowParameter);
    }
    
    /**
     * 右击菜单调用某一个参数方法
     */
    public void commonCallPluginMethod(String key) {
    	// Runs the right-click menu entry for the selected cell's parameters.
    	CellInfo cellInfo = getSelCellInfo();
    	if (cellInfo != null) {
    		RightClickMenuHelper.execute(getView(), getPageCache(), ReportCellInfoService.getCellInfoParameter(cellInfo), key);
		}
    }
}
