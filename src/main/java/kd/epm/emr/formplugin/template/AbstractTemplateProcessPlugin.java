/*
 * Drives the design-time editing of a report template. A main spread shows the sheet, and two
 * auxiliary spreads show the row and column headers of the data area being edited. Drag-and-drop
 * panels list that area's row, column and area-hidden dimensions, fields and properties. State
 * that must survive between requests lives in the page cache (current view, active area, panel
 * lists, name and number maps, flags), while the sheet manager holds the area settings and is
 * re-cached after each change. Client steps are asynchronous: spread JSON is requested under a
 * callback name such as saveSpreadJson or showAreaSetting, and dialog results return through
 * closedCallBack keyed by action id.
 */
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
import java.util.HashMap;
import java.util.LinkedList;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.emr.formplugin.template.helper.RowColSpreadCellUpdater;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.RangeModel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.style.AreasStyle;
import kd.epm.emr.common.spread.command.style.CellStyleInfo;
import kd.epm.emr.common.spread.command.style.SyncSpreadOption;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.Maps;
import java.util.Iterator;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.model.RowColFieldInfo;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import java.util.LinkedHashMap;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.Tuple;
import kd.bos.bill.OperationStatus;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.helper.SpreadJsonHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.control.SpreadContainer;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.emr.formplugin.template.helper.cellupdate.CellUpdateStrategyFactory;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.ThrowableHelper;
import java.util.Comparator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.util.DragUtil;
import kd.epm.epbs.common.enums.RangeEnum;
import java.util.Arrays;
import java.util.Objects;
import kd.epm.emr.common.enums.SysPropEnum;
import java.util.Locale;
import kd.epm.emr.business.formula.register.EmrFormulaConfig;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.TemplateShowTypeEnum;
import kd.epm.emr.formplugin.intergration.util.ShowFormulaUtil;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.constant.FormulaConstant;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * 模板管理插件抽象类
 */
/**
 *  模板设计时基类
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T> implements BeforeF7SelectListener,AfterF7SelectListener, ITemplateOpenPage,ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {
	
	//当前模板数据区域
	private IDataAreaSetting multiAreaSetting = null;

	/**
	 * Shared logger; in the code shown it records only failures while collecting page-dimension
	 * names for the formula dialogs.
	 */
	protected final static Log log = LogFactory.getLog(AbstractTemplateProcessPlugin.class);

	/**
	 * Panel keys between which elements may be dragged. beforeElementDrop throws when the source
	 * or the target panel is outside this set, and the dynamic page helper receives the same set
	 * when getDynamicPageHelper creates it.
	 */
	protected static final Set<String>DropPanel= Sets.newHashSet(new String[] {"areaviewpanel", "rowdimpanel", "coldimpanel"});
	/**
	 * Filled lazily by getAllDimsCache: first from the serialized allDims page-cache entry,
	 * otherwise from the member service, whose result is then written back to the cache so later
	 * requests skip the query.
	 */
	private List<IDimension> allDims;//缓存数据库中所有的维度
	/**
	 * Filled lazily by getAllPropertysCache with the same two-level scheme as allDims, under the
	 * allPropertys page-cache key.
	 */
	private List<PropertyEntry> allPropertys;//缓存数据库中所有的属性
	/**
	 * Set by beforeElementDrop when a cross-panel drag starts in the row or column panel and both
	 * panels hold exactly one dimension. elementDrop then moves the target panel's former items to
	 * the source panel, so the two dimensions swap.
	 */
	protected boolean exchangeElement;  // 维度交换状态
	/**
	 * Becomes true when the user confirms a drop into the area-hidden panel. dealElementDrop is
	 * then replayed from the cached event arguments, and beforeElementDrop skips the confirmation
	 * it would otherwise raise again.
	 */
	protected boolean dropConfirm;// 维度拖拽状态
	/**
	 * Makes initDimsPanel build the dynamic panel page at most once per plugin instance; later
	 * calls return at once.
	 */
	protected boolean hasInitDimsPanel;

	/**
	 * Created on first use by getDynamicPageHelper and bound to this page's cache; read it through
	 * the getter, not the field.
	 */
	protected TemplateDynamicPageHelper dynamicPageHelper;

	/**
	 * Created on first use by getTemplateService around the subclass's member service.
	 */
	protected ITemplateService templateService;
	
	/**
	 * Returns the helper that tracks panel elements (points), their signs and the member values
	 * selected in them. On first use it is obtained for this page cache and told which panels
	 * accept drops.
	 */
	@Override
	public TemplateDynamicPageHelper getDynamicPageHelper() {
		if(dynamicPageHelper==null) {
			dynamicPageHelper=TemplateDynamicPageHelper.getInstance(this.getPageCache());
			dynamicPageHelper.setDropPanel(DropPanel);
		}
		return dynamicPageHelper;
	}

	/**
	 * Creates the template service once per instance. It is used to load the template model, build
	 * member quotes, save the template and clear invalid quotes.
	 */
	public ITemplateService getTemplateService() {
		if (null == this.templateService) {
			this.templateService = TemplateServiceImpl.getInstance(this.getTemplateMemberService());
		}
		return this.templateService;
	}


	/**
	 * Besides the base listeners, hooks the toolbar and seven panel labels (click handles five of
	 * them), plus two spread events. After a cell selection the selector is forwarded to the
	 * sequence-setting form. Before a multi-cell formula update the template is marked as changed.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] {"toolbarap"});
		this.addClickListeners(new String[] {"addrowproplab", "addcolproplab", "addrowdimlab", "addcoldimlab", "addcolfieldlab", "rowfieldsortlab", "colfieldsortlab"});
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::sendMsgToFloatPage);
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULFORMULA, this::beforeMultiUpdateCellFormula);
	}
	
	/**
	 * Only raises the dirty flag, so closing the form after a multi-cell formula change asks for
	 * confirmation.
	 */
	public void beforeMultiUpdateCellFormula(NotifyEvent e) {
		this.setDataChanged(true);
	}
	
	/**
	 * Registers keys D and Q under command names equal to the public methods templateDataSave and
	 * clearInvalidQuotes. The three booleans are handed to the client invoker unchanged.
	 */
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
		// Only forwards selections made in the default view, because in editing views the
		// selection belongs to the header spreads. The message carries this form's id, the target
		// form id from getSeqFormId and the selector as its only payload.
		if(!this.isEditDataArea()) {
			SpreadSelector selector = this.getSpreadSelector(this.getSpreadKey());
			if (selector != null) {
				sendMsg(this.getView(), new CommandParam(this.getView().getFormShowParameter().getFormId(), this.getSeqFormId(), null, new Object[] {selector}));
			}
		}
	}
	
	/**
	 * Empty handler for messages from other forms; subclasses override it to react.
	 */
	public void dealMsg(CommandParam com) {}

	/**
	 * Validates a row or column insert or delete on the main spread before it runs. Any exception
	 * from the check cancels the event and shows its message. Special-cell marks are refreshed in
	 * finally only when the operation is still allowed.
	 */
	@Override
	public void rowColOperationCheck(NotifyEvent notifyEvent) {
		try {
			TemplateAreaManagerHelper.rowColOperationCheck(notifyEvent, this.getSheetManager(), false);
		} catch (Exception e) {
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(e.getMessage());
		} finally {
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
		// The base class updates the main spread first. In an editing view the same operation is
		// replayed on the matching header spread (operation 0 is treated as a row change, so the
		// row spread is used), and the area combo is reloaded because ranges may have moved.
		// Floats of every area are then regenerated and special cells redrawn.
		super.updateRowAndCol2View(view, spreadKey, excuteinfo);
		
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
		// Captured before the helper moves anything; it is used at the end to keep the editing
		// view on a valid area.
		IDataAreaSetting areaSetting = this.getMultiAreaSetting();		
		//先调整多区域，关联列表若数据行删除后，重新计算
		Set<SequenceInfo> removeSequenceInfo = new HashSet<>(16);
		
		// Column counts of relation-list areas before adjustment, compared with the counts
		// afterwards to detect lost list columns. Example: one list area with headers [a, b, c]
		// whose column b is deleted gives [3] before and [2] after, which triggers the
		// report-record check.
		List<Integer> relaColsBeforeAdjust = this.getSheetManager().getAreaRanges().stream().filter(e -> e.isRelationListMode()).map(k -> k.getColHeaders().size()).collect(Collectors.toList());
		
		//按照插入/删除行列调整数据区间
		TemplateAreaManagerHelper.adjustMultiAreaSetting(removeSequenceInfo, this.getSheetManager(), excuteInfo, false);
		
		List<Integer> relaColsAfterAdjust = this.getSheetManager().getAreaRanges().stream().filter(e -> e.isRelationListMode()).map(k -> k.getColHeaders().size()).collect(Collectors.toList());
		
		//调整后对数据区域进行纠偏
		int sizeBeforeCorrection = this.getSheetManager().getAreaRanges().size();
		// Correction may drop areas that became invalid. Fewer areas or changed list widths call
		// checkHasReportRecord, which throws when a subclass reports report records and so stops
		// the rest of the adjustment.
		TemplateAreaManagerHelper.correctionAreaSettings(this.getModelId(), this.getBizDomainId(), this.getSheetManager());
		int sizeAfterCorrection = this.getSheetManager().getAreaRanges().size();
		if((sizeAfterCorrection < sizeBeforeCorrection) || !relaColsBeforeAdjust.equals(relaColsAfterAdjust)) {
			//纠偏后区域减少或关联列表列数变化时，校验模板是否已有报表记录
			this.checkHasReportRecord();
		}
		
		//按调整后的数据区域修正序号设置
		SequenceSettingHelper.adjustFromArea(removeSequenceInfo, this.getSheetManager().getAreaRanges());
		
		// The area_change_flag user object is set on the sheet elsewhere; it is cleared here so
		// the warning about float ranges appears once per change.
		if(null != this.getSheetManager().getSheet().getUserObject("area_change_flag")) {
			this.getSheetManager().getSheet().putUserObject("area_change_flag", null);
			this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u533a\u57df\u53d1\u751f\u53d8\u5316\uff0c\u5bf9\u6d6e\u52a8\u8303\u56f4\u53ef\u80fd\u9020\u6210\u5f71\u54cd\uff0c\u8bf7\u68c0\u67e5\u6d6e\u52a8\u8bbe\u7f6e\u3002", "AbstractTemplateProcessPlugin_45", "epm-emr-formplugin", new Object[0]));
		} 
		
		// Order matters: the sheet manager is cached, then set into the template model, and the
		// model is cached last, so both cached copies carry the adjusted areas.
		this.cacheSheetManager();
		this.getTemplateModel().setSheetManager(this.getSheetManager());
		this.cacheTemplateModel();
		
		// Keeps the editing view on a valid area. It uses the previously edited range if it still
		// validates, else the first remaining area; with no areas left the form returns to the
		// default view.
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
		// Any row or column change marks the template dirty.
		this.setDataChanged(true);
	}

	/**
	 * 加载新建或已有模板
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Registers spread formulas first. A new template then gets an empty sheet and a one-sheet
		// model, while an existing one is loaded from its stored JSON. Upload and export toolbar
		// items are locked in both cases.
		super.afterCreateNewData(e);
		TemplateFormulaHelper.registerFormula(getClientViewProxy(), getSpreadKey());
		if (this.isAddNewStatus()) {
			this.processNewTemplate();
			this.initSheetManager();
		} else {
			this.processEditTemplate();
		}
		
		this.initHideShowRowCols();
		this.getSpreadContainer().lockToolbarItems(Lists.newArrayList(new ToolBarItemsEnum[] {ToolBarItemsEnum.UPLOADFILE, ToolBarItemsEnum.EXPORTFILE}), new ArrayList<>());
	}

	/**
	 * Hides the common-page and component buttons after binding; afterSaveMultiSheetTemplateModel
	 * enables the component button again once the template is saved.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false, new String[] {"btn_commonpagesetting"});	//隐藏常用页设置
		this.getView().setVisible(false, new String[] {"btn_component"});			//隐藏组件设置
	}

	/**
	 * Opens the indicator dialog for the selected main-spread cell. Its callback id
	 * index_close_callback shows a success tip when data is returned. Any exception is rethrown as
	 * KDBizException carrying only its message.
	 */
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
		
		// A new template starts from an empty spread with the default row and column counts and no
		// scroll offset.
		this.getSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(DataAndJsonTranslator.DEFAULT_ROWCOUNT, DataAndJsonTranslator.DEFAULT_COLUMNCOUNT, 0, 0));
	}

	protected void initSheetManager() {
		// Attaches the base info and registers the active sheet at index 0 of the multi-sheet
		// model, then caches it. Marking it dirty makes closing an unsaved new template ask for
		// confirmation.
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
		// beforeSwitchView can veto the toolbar and panel changes, but afterSwitchView still runs.
		// The view recorded in the page cache therefore changes even when the visible layout does
		// not.
		if (beforeSwitchView(view)) {
			switch (view) {
			// Default view: only the default toolbar items show, both split panels are hidden, the
			// header spreads are released from the main spread, and the display mode is reset to
			// scope text.
			case "VIEW_DEFAULT":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA_REL"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_DEFAULT"));
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, true);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, true);
				
				this.syncSpreads(false);
				this.setExpressionDisplay(false);
				break;
			// Fixed area editing: left (row) and upper (column) panels are shown, and the header
			// spreads are tied to the main spread.
			case "VIEW_EDITAREA":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_DEFAULT"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA_REL"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(false, new String[] {"flexpanelap5"});
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, false);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, false);
				
				this.syncSpreads(true);
				break;
			// Relation editing shows the upper column panel only; the left row panel stays hidden.
			case "VIEW_EDITAREA_REL":
				this.getView().setVisible(false, this.getToolBarItems("VIEW_DEFAULT"));
				this.getView().setVisible(false, this.getToolBarItems("VIEW_EDITAREA"));
				this.getView().setVisible(true, this.getToolBarItems("VIEW_EDITAREA_REL"));
				((SplitContainer)this.getControl("splitcontainerap")).hidePanel(SplitDirection.left, true);
				((SplitContainer)this.getControl("splitcontainerap2")).hidePanel(SplitDirection.up, false);
				
				this.syncSpreads(true);
				break;
			}
			// The sequence-setting button stays hidden whenever a switch goes ahead.
			this.getView().setVisible(Boolean.valueOf(false), new String[] {"btn_seqsetting"});
		}
		
		afterSwitchView(view);
	}

	/**
	 * 切换视图之前的处理，返回false时跳过视图切换
	 * @param view
	 */
	protected boolean beforeSwitchView(String view) {
		return true;
	}

	/**
	 * 切换视图之后处理
	 * @param view
	 */
	protected void afterSwitchView(String view) {
		this.setCurrentView(view);
	}
	
	/**
	 * A missing or empty cache value counts as the default view, so a fresh page is in the default
	 * view until switchView records another.
	 */
	private String getCurrentView() {
		String currentView = this.getPageCache().get("currentView");
		if (StringUtils.isEmpty(currentView)) {
			currentView = "VIEW_DEFAULT";
		}
		return currentView;
	}
	
	protected void setCurrentView(String view) {
		this.getPageCache().put("currentView", view);
	}


	/**
	 * Order: default view first, then the template model from the stored base info, then the
	 * spread rebuilt from the stored JSON, then the edit lock.
	 */
	protected void processEditTemplate() {
		long start=System.currentTimeMillis();
		this.switchView("VIEW_DEFAULT");
		T templateBaseInfo = this.getTemplateBaseInfo();
		String spreadJson = templateBaseInfo.getSpreadJson();
		//初始化模板模型
		
		this.initTemplateModel(templateBaseInfo);
		
		this.getSpreadContainer().rebuildSpread(spreadJson);
		
		// Requests the edit mutex for this template id. A returned message means another holder
		// has it, so the message is shown and Save hidden. Only when the lock is granted is the
		// page marked locked, which beforeClosed uses to release the mutex.
		Optional<String> require = MutexServiceHelper.requestMutex(templateBaseInfo.getId() + "", this.getEpbsTemplateEntity(), ResManager.loadKDString("\u4fee\u6539", "AbstractReportProcessPlugin_17", "epm-emr-formplugin", new Object[0]));
		if (require.isPresent()) {
			this.getView().showTipNotification((String)require.get());
			this.getView().setVisible(false, new String[] {"btn_save"});
		} else {
			this.setLocked(true);
		}
		if(templateBaseInfo!=null) {
			// Reports the opening time in milliseconds with model, domain, template id and number
			// labels.
			EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_TEMPLATE_OPEN,MetricsLabelBuilder.create().modelId(templateBaseInfo.getModelId())
					.domainId(templateBaseInfo.getBusinessDomain())
					.addLabel("templateId", templateBaseInfo.getId())
					.addLabel("templateNum", templateBaseInfo.getNumber())
					,System.currentTimeMillis()-start);
		}
	}

	/**
	 * Stored as the string true or false; isLocked treats any other value, including absence, as
	 * unlocked.
	 */
	public void setLocked(boolean locked) {
		this.getPageCache().put("locked", locked ? "true" : "false");
	}

	public boolean isLocked() {
		return "true".equals(this.getPageCache().get("locked"));
	}

	/**
	 * Loads the template model through the template service, wraps it in a fresh multi-sheet model
	 * and caches that with the flag true, the same call made after saving.
	 */
	protected void initTemplateModel(T templateBaseInfo) {
		this.templateModel = this.getTemplateService().getTemplateModel(templateBaseInfo);
		this.multiSheetTemplateModel= (IMultiSheetTemplateModel) MultiSheetTemplateModel.getInstance();
		multiSheetTemplateModel.initTemplateModel(this.templateModel);
		
		this.cacheMultiSheetTemplateModel(true);
	}

	/**
	 * Control creation for dynamic panel fields (keys containing '!' and not ending in _id) is
	 * passed on to onGetControlByTemplate.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
        if(checkControlKey(ctrlKey)){
			this.onGetControlByTemplate(e);
        }
	}

	/**
	 * Resolves the dimension behind a dynamic panel control and returns its number, or null when
	 * the control is unknown.
	 */
	protected String getCurrentDimNumber(String controlKey){
		IDimension dimension=this.getDimByCtrlKey(controlKey);
		if(dimension!=null)
			return dimension.getNumber();
		return null;
	}

	/**
	 * Looks up the panel point registered under the control key and reads its number entry. A null
	 * key, an unknown point or an empty number all give null.
	 */
	protected IDimension getDimByCtrlKey(String ctrlKey) {
		if (ctrlKey == null)
			return null;
		Map<String, String> map = getDynamicPageHelper().getPointBySign(ctrlKey);
		String dimNumber = null!=map ? map.get("number") : null;
		if(StringUtils.isNotEmpty(dimNumber)) {
			IDimension dimension= this.getTemplateMemberService().getDimension(dimNumber);
			return dimension;
		}
		return null;
	}


	/**
	 * Dispatches toolbar buttons. Several branches only start an asynchronous step, such as asking
	 * the client for the spread JSON, whose result arrives later in saveSpreadJson or
	 * showAreaSetting.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey=evt.getItemKey();
		switch (itemKey) {
			case "btn_save":
				// Values typed into data area cells are cleared before saving. The dirty flag is
				// reset here, while the save itself completes later in saveSpreadJson.
				this.clearInvalidCellValues();	
				this.save();
				this.setDataChanged(false);
				break;
			case "btn_baseinfo":
				this.openTemplatePage();
				break;
			case "btn_dimsetting":
				// Uses the areas under the selection, falling back to every area of the sheet. The
				// first one becomes active, and showAreaSetting opens it once the spread JSON
				// arrives.
				List<IDataAreaSetting> bySelect = this.getMultiAreaSettingsBySelect();
				if(CollectionUtils.isEmpty(bySelect)) {
					bySelect = this.getSheetManager().getAreaRanges();
				}
				if (CollectionUtils.isNotEmpty(bySelect)) {
					this.setActiveDataArea(bySelect.get(0).getAreaRange());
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
				// regexFloatArea shows a tip and returns true when no area has a float setting,
				// and the float form is then not opened.
				if(this.regexFloatArea()){
					return;
				}
				this.showFormFloatSetting();
				break;
			case "btn_back":
				// Leaving area editing also drops the cached panel lists and clears the current
				// business model.
				this.switchView("VIEW_DEFAULT");
				this.clearDimsPanelCache();
				this.setCurrentBizModel(null);
				break;
			case "btn_seqsetting":
				this.openSeqSetting(this.getSpreadSelector(this.getSpreadKey()), this.getSheetManager().getAreaRanges());
				break;
			case "btn_del_areasetting":
				// Throws, ending the click, when a subclass reports existing report records.
				this.checkHasReportRecord();	//删除区域前校验模板是否已有报表记录
				
				List<String> areas = new ArrayList<>(16);

				// In the default view every area under the selection is deleted; in editing views
				// only the area being edited.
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
					// Deletion is refused when a page dimension of the deleted areas is still
					// referenced by a GETPOVDIM formula.
					String refMsg = buildDelAreaGetPovDimRefErrMsg(areas);
					if(StringUtils.isNotEmpty(refMsg)) {
						this.getView().showErrorNotification(refMsg);
						break;
					}
					// The deletion runs in confirmCallBack under the same callback id, after the
					// user confirms.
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
			case "btn_exprview":	//显示公式视图及范围视图切换
			case "btn_scopeview":
				// Only acts while an area is being edited, because the switch rewrites the header
				// spreads.
				if (this.isEditDataArea()) {
					this.switchCellDisplayView(itemKey, this.getMultiAreaSetting());
				}
				break;
			case "btn_component":	//组件管理
				this.showComponentView();
				break;
		}
	}

	/**
	 * Collects page-dimension numbers of the areas to delete and asks the helper whether any is
	 * still referenced by a GETPOVDIM formula, given the areas that would remain. Example:
	 * deleting A1:C5 with page entries Entity and Year; if the helper reports Year, the message
	 * names Year. No page dimensions, or no reported reference, give null.
	 */
	public String buildDelAreaGetPovDimRefErrMsg(List<String> areaRanges) {
		List<IDataAreaSetting> allAreas = getSheetManager().getAreaRanges();
		Set<String> dimNumbers = allAreas.stream().filter(as -> areaRanges.contains(as.getAreaRange())).flatMap(as -> as.getPagemembentry().stream()).map(IBaseEntry::getNumber).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
		if (dimNumbers.isEmpty()) {
			return null;
		}
		List<IDataAreaSetting> remainingAreas = allAreas.stream().filter(as -> !areaRanges.contains(as.getAreaRange())).collect(Collectors.toList());

		String refDim = TemplateProcessHelper.checkPageDimGetPovDimRef(getSheetManager(), dimNumbers, remainingAreas);
		if (refDim == null) {
			return null;
		}
		return ResManager.loadKDString("页面维\"%s\"已存在GETPOVDIM公式引用，请删除引用后再执行删除数据区域操作。", "AbstractTemplateProcessPlugin_GetPovDimRef", "epm-emr-formplugin", refDim);
	}

	/**
	 * 判断是否不存在浮动数据区域，不存在时给出提示
	 *
	 * @return 不存在浮动数据区域时为 true
	 */
	private boolean regexFloatArea() {
		// Returns true after showing a tip when the sheet has no areas or none of them has float
		// infos. It returns false as soon as one area has any.
		List<IDataAreaSetting> areaRanges = getSheetManager().getAreaRanges();
		if (CollectionUtils.isEmpty(areaRanges)) {
			getView().showTipNotification(ResManager.loadKDString("无浮动的数据区域。", "AbstractTemplateProcessPlugin_54", "epm-emr-formplugin"));
			return true;
		}
		Optional<IDataAreaSetting> first = areaRanges.stream()
				.filter(c -> CollectionUtils.isNotEmpty(c.getFloatInfos())).findFirst();
		if (first.isPresent()) {
			return false;
		} else {
			getView().showTipNotification(ResManager.loadKDString("无浮动的数据区域。", "AbstractTemplateProcessPlugin_54", "epm-emr-formplugin"));
			return true;
		}
	}

	/**
	 * Every non-null value inside any data area is set to null in the sheet model. Only cells
	 * without a formula are sent to the client as empty; formula cells are left to the formula
	 * handler, which re-runs formula logic afterwards. Cell values are then marked unchanged and
	 * the sheet manager cached.
	 */
	protected void clearInvalidCellValues() {
		List<ICell> cells = new LinkedList<>();
		sm = getSheetManager();
		for (IDataAreaSetting area : sm.getAreaRanges()) {
			sm.getSheet().iteratorRangeCells(new RangeModel(area.getAreaRange()), false, false, cell -> {
				if (cell.getValue() != null) {
					cell.setValue(null);
					if (!cell.hasFormula()) {
						cells.add(cell);
					}
				}
			});
		}

		if (!cells.isEmpty()) {
			getSpreadContainer().updateCellValue2(cells);
		}
		new ExcelFormulaHandleService(sm, new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey())).handleFormulaLogic(false);
		SpreadMemberHelper.updateCellsNotChange(sm);
		cacheSheetManager();
	}

	/**
	 * Only five of the registered labels are handled; the remaining label keys fall through to the
	 * default branch.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "addrowproplab":
				setDimProperty(true);
				break;
			case "addcolproplab":
				setDimProperty(false);
				break;
			case "addcolfieldlab":
				// Changing list columns is refused when report records exist; the check throws
				// before the selector opens.
				checkHasReportRecord();
				setColFields();
				break;
			case "rowfieldsortlab":
			case "colfieldsortlab":
				// Field sorting needs an edited area; without one the click is ignored.
				if(getMultiAreaSetting() == null){
					return;
				}
				Map<String, Object> paramMap = new HashMap<>(16);
				paramMap.put("model", getModelId());
				// 是否为行表头解析
				paramMap.put("data_parameter", toByteSerialized(TemplateProcessHelper.getRowColFieldInfos(getMultiAreaSetting(), "rowfieldsortlab".equals(key), getModelId())));
				FormShowParameter fsp = FormShowParameterUtil.getFormShowParameter(getView(), "emr_field_sort", ShowType.Modal, null,  new CloseCallBack(this, key), null,  paramMap);
				getView().showForm(fsp);
				break;
			default:
				break;
		}
	}

	/**
	 * 切换单元格显示方式
	 */
	public void switchCellDisplayView(String showView, IDataAreaSetting dsa){
		// Refreshes header texts of the area in expression or scope mode (any key other than
		// btn_exprview means scope mode). The texts are written to the row and column spreads,
		// then the mode is recorded in the page cache.
		if(dsa == null){
			return;
		}
		boolean isExpression = "btn_exprview".equals(showView);
		DataAreaHeaderRefresh.getInstance(getModelId(), dsa, false, isExpression, true ).refreshHeaderDisplays();
		RowColSpreadCellUpdater.getInstance( dsa, getRowSpreadContainer(),getColSpreadContainer()).doUpdate();
		// 添加缓存标识
		setExpressionDisplay(isExpression);
	}

	/**
	 * Read from the page cache on the first call and kept for the rest of this instance;
	 * setExpressionDisplay writes only the page cache.
	 */
	private Boolean isExpressionDisplay = null;
	public boolean isExpressionDisplay(){
		if(isExpressionDisplay == null){
			isExpressionDisplay = "true".equals(getPageCache().get("isExpressionDisplay"));
		}
		return isExpressionDisplay;
	}

	public void setExpressionDisplay(boolean isExpression){
		getPageCache().put("isExpressionDisplay", isExpression ? "true" : "false");
	}

	/**
	 * 选择列对应字段
	 */
	protected void setColFields() {
		// Opens the list selector over relation model fields of the current business model,
		// multi-select. The fields already used as columns are preselected, and the chosen rows
		// come back to colFieldsSettingCallBak.
		Long bizModelId = getCurrentBizModelId();
		BizModelBean bizModelBean = getModelCache().getBizModelById(bizModelId);

		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_listf7");
		String relationModelEntity = getRelationModelEntity();
		param.setBillFormId(relationModelEntity);
		param.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		param.setShowApproved(true);
		param.setShowUsed(true);
		param.setLookUp(true);
		param.setShowFilter(false);
		param.setShowQuickFilter(false);
		param.setShowTitle(false);
		param.setMultiSelect(true);
		param.setCaption(CellInfo.getBizModelTypeName(bizModelBean));

		// 创建列表过滤参数
		ListFilterParameter listFilter = new ListFilterParameter();
		// Restricts the list to fields of this business model whose type is not '3'. Fields whose
		// number matches a From or Route dimension of the model are also excluded.
		QFilter qFilter = new QFilter("bizmodel", "=", bizModelId).and(new QFilter("type", "!=", Character.valueOf('3')));
		Set<String> fromRouteDims = DCLogicHelper.getDimsByDimTypes(getModelId(), new DimTypeEnum[]{DimTypeEnum.From, DimTypeEnum.Route});
		if(CollectionUtils.isNotEmpty(fromRouteDims)){
			qFilter.and(new QFilter("number", "not in", fromRouteDims));
		}
		listFilter.setQFilters(Lists.newArrayList(qFilter));
		listFilter.setOrderBy("dseq");
		param.setListFilterParameter(listFilter);

		// 默认选中
		List<Long> ids = new LinkedList<>();
		// Preselection walks the column panel entries and keeps only FIELD signs whose mapped
		// number is found in the relation field map.
		List<String> colEntries = getRowColEntry(false);
		if (CollectionUtils.isNotEmpty(colEntries)) {
			for (String e : colEntries) {
				if (QuoteTypeEnum.FIELD == getSignType(e)) {
					BizModelFieldBean field = getRelaFieldMap().get(getNumberMap().get(e));
					if(field !=null){
						ids.add(field.getId());
					}
				}
			}
			param.setSelectedRows(ids.toArray());
		}
		param.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SETCOLFIELDS"));
		this.getView().showForm(param);
	}

	/**
	 * 获取父列表使用的关系模型
	 */
	protected String getRelationModelEntity(){
		// Entity used as the selector's bill form; subclasses may return another one.
		return "epbs_relationmodelentity";
	}

	protected void setDimProperty(boolean isRow) {

		// Opens the property dialog for the dimensions (or relation fields) of the row or column
		// panel. With none present an error is shown and no dialog opens.
		String rangeSign = isRow ? ResManager.loadKDString("行", "AbstractTemplateProcessPlugin_3", "epm-emr-formplugin")
				: ResManager.loadKDString("列", "AbstractTemplateProcessPlugin_4", "epm-emr-formplugin");

		FormShowParameter showParam = new FormShowParameter();
		List<Map<String, String>> dimOrFields = getRangeDimOrFields(isRow);

		if (dimOrFields.size() == 0) {
			String errStr = ResManager.loadKDString("%s维度属性为空。", "AbstractTemplateProcessPlugin_5", "epm-emr-formplugin", rangeSign);
			getView().showErrorNotification(errStr);
			return;
		}
		String caption = ResManager.loadKDString("%s维度属性设置", "AbstractTemplateProcessPlugin_6", "epm-emr-formplugin", rangeSign);
		showParam.setCaption(caption);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		showParam.setFormId("epbs_dimpropertysetting");
		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", getModelId());
		params.put("KEY_BIZMODEL_ID", getCurrentBizModelId());
		if(isRelation()){
			params.put("isRelation", "true");
		}
		params.put("dimMaps", SerializationUtils.toJsonString(dimOrFields));
		// The dialog receives all properties of the model, the panel's dimensions, and the
		// properties already selected for them in this area. Its result comes back to
		// propertySettingCallBack through the row or column callback id.
		params.put("allPropertys", SerializationUtils.serializeToBase64(getAllPropertysCache()));
		params.put("propertyMaps", SerializationUtils.toJsonString(getPropMapsByDimOrFields(dimOrFields, true)));
		showParam.setCustomParams(params);

		CloseCallBack closeCallBack = new CloseCallBack(this, isRow ? "CALLBACK_ROWPROPERTYSETTING" : "CALLBACK_COLPROPERTYSETTING");
		showParam.setCloseCallBack(closeCallBack);
		getView().showForm(showParam);
	}

	/**
	 * 通过特定维或字段集合过滤属性
	 * @param isExists true 查找包含的、false 查找过滤掉的
	 */
	private List<Map<String, String>> getPropMapsByDimOrFields(List<Map<String, String>> dimOrFieldMaps, boolean isExists) {
		// Reads the area's selected-property list from the page cache (key from getAreaCacheKey)
		// and filters it by dimension; an empty cache yields an empty list.
		List<Map<String, String>> curF7Items = new ArrayList<>(16);
        String propertyMapsCache = getPageCache().get(getAreaCacheKey());
        if (!StringUtils.isEmpty(propertyMapsCache)) {
        	List<Map<String, String>> propMaps = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
	        curF7Items = filterPropsByDimOrFields(propMaps, dimOrFieldMaps, isExists);
        }
		return curF7Items;
	}

	/**
	 * Keeps items whose dimnum is among the given numbers (isExists true) or not among them
	 * (false). Example: items with dimnum Entity, Account and Entity, filtered by [Entity], give
	 * the two Entity items for true and the Account item for false.
	 */
	public List<Map<String, String>> filterPropsByDimOrFields(List<Map<String, String>> propMaps, List<Map<String, String>> dimOrFieldMaps, boolean isExists) {
		List<String> dimOrFieldNums = dimOrFieldMaps.stream().map(dim -> dim.get("number")).collect(Collectors.toList());
		List<Map<String, String>> curF7Items = new ArrayList<>(16);
        for (Map<String, String> f7Item : propMaps) {
            if (isExists && dimOrFieldNums.contains(f7Item.get("dimnum"))) {
                curF7Items.add(f7Item);
            } else if (!isExists && !dimOrFieldNums.contains(f7Item.get("dimnum"))) {
                curF7Items.add(f7Item);
            }
        }
		return curF7Items;
	}

	/**
	 * 获取行或列中的所有维度
	 */
	protected List<Map<String, String>> getRangeDimOrFields(boolean isRow) {
		// Builds id, name and number maps for each non-property entry of the row or column panel.
		// In relation models entries are relation fields, and only fields mapped to a dimension
		// count; otherwise entries resolve to dimensions. Unresolved entries are skipped, so the
		// result can be empty.
		List<Map<String, String>> result = new ArrayList<>(16);
		boolean isRelation = isRelation();
		List<String> dimOrFieldNums = isRelation ? getRelationEntry(isRow) : getRowColEntry(isRow);
		for (String num : dimOrFieldNums) {
			if (isProperty(num)) {
				continue;
			}
			BizModelFieldBean fieldBean = null;
			IDimension dimension = null;
			if (isRelation) {
				fieldBean = getRelaFieldMap().get(getNumberMap().get(num));
				if (fieldBean == null || fieldBean.getDimensionBean() == null) {
					continue;
				}
			} else {
				dimension = getTemplateMemberService().getDimension(getNumberMap().get(num));
			}
			if (fieldBean == null && dimension == null) {
				continue;
			}
			Map<String, String> map = new HashMap<>();
			map.put("id", fieldBean != null ? fieldBean.getId() + "" : dimension.getId() + "");
			map.put("name", fieldBean != null ? fieldBean.getNameString() : dimension.getName());
			map.put("number", fieldBean != null ? fieldBean.getNumber() : dimension.getNumber());
			result.add(map);
		}
		return result;
	}

	/**
	 * Any view other than the default one counts as editing a data area.
	 */
	protected boolean isEditDataArea() {
		return !"VIEW_DEFAULT".equals(getCurrentView());
	}

	protected void openAreaSetting() {

		// Only fixed templates define areas from here; for other template types the button does
		// nothing.
		if (getTemplateType() == TemplateTypeEnum.FIX) {

			SpreadSelector selector = getSpreadSelector(getSpreadKey());
			if (selector == null) {
				return;
			}
			// 是否有选择过数据区域
			List<IDataAreaSetting> areaSettings = getMultiAreaSettingsBySelect();
			if (CollectionUtils.isEmpty(areaSettings)) {
				// 校验当前选中的区域是否可以新建区域设置
				templateModel = getTemplateModel();
				String msg = TemplateProcessHelper.checkCanNewArea(selector.getRect(), getSheetManager().getAreaRanges(),false);
				if (StringUtils.isNotEmpty(msg)) {
					getView().showTipNotification(msg);
				}else{
					checkHasReportRecord();
					showFormAreaDesign(true, null);
				}
			} else {
				showFormAreaDesign(false, areaSettings.get(0).getAreaRange());
			}
		}
	}

	/**
	 * 打开排序设置
	 */
	public void openSeqSetting(SpreadSelector selector, List<IDataAreaSetting> multiAreaSettings) {
	}

	/**
	 * Form id that receives selection messages from sendMsgToFloatPage.
	 */
	public String getSeqFormId(){
		return "epbs_template_seqsetting";
	}

	/**
	 * Callback target of getSpreadJson("showAreaSetting"). It needs an active data area and then
	 * decides which area setting to show.
	 */
	public void showAreaSetting(String spreadJson) {

		String dataArea = getActiveDataArea();
		if (StringUtils.isEmpty(dataArea)) {
			getView().showErrorNotification(ResManager.loadKDString("请选择区域进行设置。", "AbstractTemplateProcessPlugin_8", "epm-emr-formplugin"));
			return;
		}
		List<IDataAreaSetting> existingAreas = getSheetManager().getAreaRanges();

		IDataAreaSetting multiAreaSetting = getMultiAreaSetting();
		// Keeps the current area when it overlaps the active range, otherwise takes the first area
		// overlapping it. When nothing overlaps, the range is checked as a candidate new area, and
		// an error stops here. Without an error and without a current area, nothing is shown.
		if (multiAreaSetting == null || !ExcelUtils.isOverlap(dataArea, multiAreaSetting.getAreaRange())) {
			List<IDataAreaSetting> overlapAreas = TemplateProcessHelper.getListOverlapAreaRange(dataArea, existingAreas);
			if (CollectionUtils.isEmpty(overlapAreas)) {
				String message = TemplateAreaManagerHelper.setDataAreaBeforeCheck(dataArea, existingAreas);
				if (StringUtils.isNotEmpty(message)) {
					getView().showErrorNotification(message);
					return;
				}
			} else {
				multiAreaSetting = overlapAreas.get(0);
			}
		}

		if (multiAreaSetting != null) {

			// Entering from the default view first switches to relation editing when a business
			// model is current, else to fixed area editing.
			boolean isDefaultView = "VIEW_DEFAULT".equals(getCurrentView());
			if (isDefaultView) {
				switchView(IDUtils.isNotNull(getCurrentBizModelId()) ? "VIEW_EDITAREA_REL" : "VIEW_EDITAREA");
			}

			String areaRange = multiAreaSetting.getAreaRange();

			// 选中编辑中的sheet页
			getModel().setValue("currentsheet", getActiveSheet().getSheetName());
			setActiveDataArea(areaRange);

			// 更新区域下拉
			loadDataAreaComboItems(existingAreas, areaRange, true);

			showAreaSetting(spreadJson, multiAreaSetting, true);
		}
	}

    /**
     * 显示数据区域设置
     *
     * @param isFix            是否固定数据区
     */
    protected void showAreaSetting(String spreadJson, IDataAreaSetting multiAreaSetting, boolean isFix) {

        // Prepares the header spreads for one area. It caches the area's properties, builds the
        // panels, rebuilds empty row and column spreads sized from the sheet JSON, copies sizes,
        // styles and locks header cells, and fills header texts. Without spread JSON, or when
        // isFix is false, only the first-cell field is set.
        if (multiAreaSetting != null) {
            String areaRange = multiAreaSetting.getAreaRange();
            boolean listMode = multiAreaSetting.isRelationListMode();
            // 数据范围
            setActiveDataArea(areaRange);
            // set model and dataarea
            // 设置业务模型，获取业务模型合并关联集合
            setCurrentBizModel(getTemplateMemberService().getBizModelId(multiAreaSetting.getBizModelNum()));
            // 新建/编辑 （新的数据区域设置 列表视图） 固定数据区
            this.switchView(listMode ? "VIEW_EDITAREA_REL" : "VIEW_EDITAREA");

            // Fixed areas are chosen through the area combo, other areas through the first-cell
            // field.
            this.getView().setVisible(isFix, new String[]{"dataareas"});
            this.getView().setVisible(!isFix, new String[]{"firstgrid"});
            // 行列维度分组
            initRowColDimsPanel(multiAreaSetting);
            if (isFix && StringUtils.isNotEmpty(spreadJson)) {
                JSONObject jsonObject = DataAndJsonTranslator.fromSpreadJson(spreadJson);
                JSONObject selectedSheet = DataAndJsonTranslator.getSelectedSheet(jsonObject);
                if (selectedSheet != null) {
                    // Missing counts fall back to the defaults used for new spreads.
                    Integer rowCount = selectedSheet.getInteger("rowCount");
                    rowCount = rowCount == null ? DataAndJsonTranslator.DEFAULT_ROWCOUNT : rowCount;
                    Integer columnCount = selectedSheet.getInteger("columnCount");
                    columnCount = columnCount == null ? DataAndJsonTranslator.DEFAULT_COLUMNCOUNT : columnCount;

                    Integer leftCellIndex = selectedSheet.getInteger("leftCellIndex");
                    Integer topCellIndex = selectedSheet.getInteger("topCellIndex");

                    // Row spread: every sheet row by one column per row header. Column spread: one
                    // row per column header (two rows in list mode) by every sheet column.
                    // Example: 100 rows, 26 columns, 2 row headers and 3 column headers give 100×2
                    // and 3×26.
                    CellArea rowSpreadArea = new CellArea(0, 0, rowCount, multiAreaSetting.getRowHeaders().size());
                    CellArea colSpreadArea = new CellArea(0, 0,
                            listMode ? 2 : multiAreaSetting.getColHeaders().size(), columnCount);
                    // Cached so setCellF7Style can lock the whole header spreads later.
                    cacheRowColSpreadArea(rowSpreadArea, colSpreadArea);
                    // rebuild empty spreads
                    getRowSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(rowSpreadArea.getRc(),
                            rowSpreadArea.getCc(), 0,
                            topCellIndex == null ? 0 : topCellIndex));
                    // The empty spreads start at the main spread's top row and left column, so
                    // their scrolling matches the main spread.
                    getColSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(colSpreadArea.getRc(),
                            colSpreadArea.getCc(), leftCellIndex == null ? 0 : leftCellIndex, 0));
                    initRowHeightsAndColWidths(selectedSheet);
                    TemplateProcessHelper.defaultRowColSpreads(getRowSpreadContainer());
                    TemplateProcessHelper.defaultRowColSpreads(getColSpreadContainer());
                    // Clipboard option value 1 is applied to both header spreads. The column
                    // header text of the row spread and the row header text of the column spread
                    // are set to blank.
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getRowSpreadKey());
                    invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
                    invoker.setWorksheetOptions("colHeaderAutoText", "blank");
                    invoker = new SpreadEasyInvoker(getClientViewProxy(), getColSpreadKey());
                    invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
                    invoker.setWorksheetOptions("rowHeaderAutoText", "blank");
                    // 标记特殊单元格
                    MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()),
                            multiAreaSetting, true);
                    // Header cells are styled and filled only after both spreads exist.
                    refreshRowColSpreads(multiAreaSetting);
                }
            } else {
                getModel().setValue("firstgrid", multiAreaSetting.getAreaRangeStart());
            }

            // Closes the toolbar and selects the area range on the main spread.
            getSpreadContainer().closeToolbar();
            getSpreadContainer().setSelections(new CellArea(areaRange), true);
            // A combo switch set switchArea. The spread JSON is requested again so showAreaSetting
            // runs for the new area, and the flag is removed so this does not repeat.
            if ("true".equals(getPageCache().get("switchArea"))) {
                getSpreadContainer().getSpreadJson("showAreaSetting");
                getPageCache().remove("switchArea");
            }
        }

    }

    /**
     * Ties the row and column spreads to the main spread or releases them. The two option flag
     * sets have their first four values swapped.
     */
    private void syncSpreads(boolean sync) {
        this.getSpreadContainer().syncSpreads(Lists.newArrayList(this.getRowSpreadKey()),
                SyncSpreadOption.getOptions(true, false, true, false, true), sync);
        this.getSpreadContainer().syncSpreads(Lists.newArrayList(this.getColSpreadKey()),
                SyncSpreadOption.getOptions(false, true, false, true, true), sync);
    }

    /**
     * 缓存行列spread区域
     */
    protected void cacheRowColSpreadArea(CellArea rowSpreadArea, CellArea colSpreadArea) {
        // Areas are stored as serialized bytes; a null area is cached as null.
        getPageCache().put("rowSpreadArea", rowSpreadArea == null ? null : toByteSerialized(rowSpreadArea));
        getPageCache().put("colSpreadArea", colSpreadArea == null ? null : toByteSerialized(colSpreadArea));
    }

    /**
     * Index 0 holds the row spread area and index 1 the column spread area; either is null when
     * not cached.
     */
    protected CellArea[] getRowColSpreadArea() {
        CellArea[] cellAreas = new CellArea[2];
        String strRow = getPageCache().get("rowSpreadArea");
        String strCol = getPageCache().get("colSpreadArea");
        cellAreas[0] = StringUtils.isNotEmpty(strRow) ?
                (CellArea) deSerializedBytes(strRow) : null;
        cellAreas[1] = StringUtils.isNotEmpty(strCol) ?
                (CellArea) deSerializedBytes(strCol) : null;
        return cellAreas;
    }

    /**
     * Copies default sizes and explicit row heights and column widths from the sheet JSON. Indexes
     * are grouped by size, so each distinct size needs one client call. Example: rows 0 and 2 of
     * size 30 and row 1 of size 40 give setRowsHeight([0,2],30) and setRowsHeight([1],40).
     * Non-object entries are skipped.
     */
    private void initRowHeightsAndColWidths(JSONObject selectedSheet) {
        if(selectedSheet == null) {
            return;
        }
        JSONObject sheetDefaults = selectedSheet.getJSONObject("defaults");
        JSONArray sheetRows = selectedSheet.getJSONArray("rows");
        JSONArray sheetCols = selectedSheet.getJSONArray("columns");
        if (sheetDefaults != null) {
            // Missing defaults read as 0 through getIntValue.
            int rowHeight = sheetDefaults.getIntValue("rowHeight");
            int colWidth = sheetDefaults.getIntValue("colWidth");
            getRowSpreadContainer().setSheetDefaults(rowHeight, colWidth, 0);
            getColSpreadContainer().setSheetDefaults(rowHeight, colWidth, 0);
        }
        if (sheetRows != null) {
            Map<Integer, List<Integer>> rowHeights = new HashMap<>(16);
            for(int i=0;i<sheetRows.size();i++) {
                if(sheetRows.get(i) instanceof JSONObject) {
                    Integer size = ((JSONObject)sheetRows.get(i)).getInteger("size");
                    if(size != null) {
                        List<Integer> indexes = rowHeights.computeIfAbsent(size, f->new ArrayList<>());
                        indexes.add(i);
                    }
                }
            }
            rowHeights.forEach((k,v)->{
                getRowSpreadContainer().setRowsHeight(v,k);
            });
        }
        if (sheetCols != null) {
            Map<Integer, List<Integer>> colWidths = new HashMap<>(16);
            for(int i=0;i<sheetCols.size();i++) {
                if(sheetCols.get(i) instanceof JSONObject) {
                    Integer size = ((JSONObject)sheetCols.get(i)).getInteger("size");
                    if(size != null) {
                        List<Integer> indexes = colWidths.computeIfAbsent(size, f->new ArrayList<>());
                        indexes.add(i);
                    }
                }
            }
            colWidths.forEach((k,v)->{
                getColSpreadContainer().setColumnsWidth(v,k);
            });
        }
    }



    /**
     * The property cache is filled before the panels are built, because building them reads it.
     */
    protected void initRowColDimsPanel(IDataAreaSetting multiAreaSetting) {
        // 绑定缓存
        initAreaDimProperty(multiAreaSetting);
        // 绑定行列条件
        initDimsPanel(true);
    }

    /**
     * Rebuilds the area's selected-property list from its Property headers, column headers first,
     * and stores it under the area cache key. Each property is also registered with the panel
     * helper under its sign. A null area leaves the cache untouched.
     */
    protected void initAreaDimProperty(IDataAreaSetting ae) {
        String area = getAreaCacheKey();
        if (ae == null) {
            return;
        }
        List<Map<String, String>> selectPropertyItems = Lists.newArrayList();
        initDimPropertyCache("coldimpanel", ae.getColHeaders(), selectPropertyItems);
        initDimPropertyCache("rowdimpanel", ae.getRowHeaders(), selectPropertyItems);
        getPageCache().put(area, SerializationUtils.toJsonString(selectPropertyItems));
    }

    protected void initDimPropertyCache(String panelSign,
                                        List<IHeaderInfo> rowColHeaders,
                                        List<Map<String, String>> selectPropertyItems) {
        // Only Property headers count; properties not found in the model are dropped.
        rowColHeaders.stream().filter(e -> "Property".equals(e.getType()))
                .forEach(e -> {
                    String propertyNumber = e.getNumber();
                    EmrPropertyEntry property = getPropertyEntry(
                            e.getRefDimension(), propertyNumber, e.getRefField());

                    if (property != null) {
                        Map<String, String> map = buildDimPropertyItemMap(panelSign, property);
                        selectPropertyItems.add(map);
                        // 缓存
                        getDynamicPageHelper().putDimProperty(map.get("sign"), map);
                    }
                });
    }

    /**
     * Builds the map that panels and property dialogs use for one property: ids, name, number,
     * order, the owning field or dimension (dimnum, dimid, dimname), key, sign and panel.
     * Field-based properties resolve their owner through the relation field map, others through
     * the dimension. A missing owner leaves dimid and dimname absent.
     */
    protected Map<String, String> buildDimPropertyItemMap(String panelSign, EmrPropertyEntry p) {
        String propertySign = DimPropertyHelper.getPropertySign(p);
        Map<String, String> map = new HashMap<>(10);
        map.put("id", String.valueOf(p.getId()));
        map.put("name", p.getName());
        map.put("number", p.getNumber());
        map.put("dseq", String.valueOf(p.getDseq()));
        if (StringUtils.isNotEmpty(p.getRefField())) {
            map.put("dimnum", p.getRefField());
            map.put("key", DimPropertyHelper.getPropKey(p));
            BizModelFieldBean fb = getRelaFieldMap().get(p.getRefField());
            if (fb != null) {
                map.put("dimid", fb.getId() + "");
                map.put("dimname", fb.getNameString());
            }
        } else {
            map.put("dimnum", p.getRefDimNumber());
            map.put("key", DimPropertyHelper.getPropKey(p));
            IDimension d = getDimByNumber(p.getRefDimNumber());
            if (d != null) {
                map.put("dimid", d.getId() + "");
                map.put("dimname", d.getName());
            }
        }
        map.put("sign", propertySign);
        // 用于单元格更新
        map.put("panel", panelSign);
        return map;
    }

    /**
     * Forgets the panel points, the area's property list and the row, column and view lists. The
     * next getRowColEntry, getRelationEntry or getViewEntry then rebuilds them from the area
     * setting. The name and number maps stay cached.
     */
    protected void clearDimsPanelCache() {
        this.getDynamicPageHelper().cleanAllPoint();
        getPageCache().remove(getAreaCacheKey());
        getPageCache().remove("row");
        getPageCache().remove("col");
        getPageCache().remove("view");
    }




    /**
     * 刷新行列spread显示值
     */
    protected void refreshRowColSpreads(IDataAreaSetting multiAreaSetting) {
        // Style comes before values: in row/column mode setting the F7 style empties the header
        // cells, which fillRowColSpreads then refills.
        setCellF7Style(multiAreaSetting);
        fillRowColSpreads(multiAreaSetting);
    }

    /**
     * Nothing happens without an area.
     */
    protected void fillRowColSpreads(IDataAreaSetting multiAreaSetting) {
        if (multiAreaSetting != null) {
            refreshHeaderDisplays(multiAreaSetting);
            RowColSpreadCellUpdater.getInstance(multiAreaSetting, getRowSpreadContainer(), getColSpreadContainer()).doUpdate();
        }
    }


    /**
     * 刷新行列标题名称
     */
    protected void refreshHeaderDisplays(IDataAreaSetting dataAreaSetting) {
        DataAreaHeaderRefresh.getInstance(getModelId(), dataAreaSetting, false,
                isExpressionDisplay(), true).refreshHeaderDisplays();
    }


    /**
     * List mode and row/column mode differ. In list mode the whole column spread is locked, and
     * only row 1 under qualifying header columns is unlocked as F7 cells. Otherwise both header
     * blocks get the F7 style, floats are redrawn, and the header blocks are unlocked inside
     * otherwise locked spreads.
     */
    protected void setCellF7Style(IDataAreaSetting multiAreaSetting) {
        if (multiAreaSetting != null) {
            CellArea dataCellArea = new CellArea(multiAreaSetting.getAreaRange());
            CellArea[] rowColSpreadArea = getRowColSpreadArea();
            if (multiAreaSetting.isRelationListMode()) {
                // Query areas allow selection on any non-property header, other areas only on
                // dimension headers. Example: an area starting at column index 2 with headers
                // [Dimension, Property, RelField] in query usage marks cells (1,2) and (1,4).
                boolean isQuery = DataAreaUsageEnum.QUERY == multiAreaSetting.getUsage();
                //Lock列表视图模式的行
                getColSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[1]));
                int colIndex = dataCellArea.getC();
                List<CellArea> floatCellAreas = new LinkedList<>();
                for (IHeaderInfo hi :
                        multiAreaSetting.getColHeaders()) {
                    //设置列表词头单元格样式
                    if (hi.isDimension() || (isQuery && !hi.isProperty())) {
                        floatCellAreas.add(new CellArea(1, colIndex, 1, 1));
                    }
                    colIndex++;
                }
                getColSpreadContainer().setFListCellArea(floatCellAreas, false, false);
                //Unlock列表视图模式下词头的单元格
                getColSpreadContainer().unlockCells(floatCellAreas);
            } else {

                // Row headers sit on the area's rows in row spread columns 0 to n-1, where n is
                // the row header count. Column headers sit on the area's columns in column spread
                // rows 0 to m-1. Example: area B3:E10 with two row headers covers eight rows from
                // row index 2 in columns 0 and 1.
                CellArea rowF7CellArea = new CellArea(dataCellArea.getR(), 0,
                        dataCellArea.getRc(), multiAreaSetting.getRowHeaders().size());
                CellArea colF7CellArea = new CellArea(0, dataCellArea.getC(),
                        multiAreaSetting.getColHeaders().size(), dataCellArea.getCc());
                // 设置行列区F7
                setCellF7Style(getRowSpreadContainer(), rowF7CellArea);
                setCellF7Style(getColSpreadContainer(), colF7CellArea);
                // 绘制浮动区域
                this.reDrawFloatArea(true, true);
                this.reDrawFloatArea(false, true);

                //Lock行列spread
                getRowSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[0]));
                //Unlock行的词头单元格
                getRowSpreadContainer().unlockCells(Collections.singletonList(rowF7CellArea));

                //Lock列spread
                getColSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[1]));

                //Unlock列的词头单元格
                getColSpreadContainer().unlockCells(Collections.singletonList(colF7CellArea));
            }
        }
    }

    /**
     * Paints the range green, registers each split part as an F7 area, and with clearData empties
     * its cells. A null container or range does nothing.
     */
    protected void setCellF7Style(
            ISpreadContainer spreadContainer,
            CellArea cellArea, boolean clearData) {
        if (spreadContainer != null && cellArea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Collections.singletonList(cellArea));
            // 设置单元格为F7样式 绿色
            areasStyle.setStyle(new CellStyleInfo().ofBkc("#66CDAA"));
            // 设置单元格样式
            spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
            // 记录单元格F7，不设置
            spreadContainer.setFListCellArea(cellArea.split(), true, false);
            if (clearData) {
                // 清空单元格值
                spreadContainer.updateCellValue2(cellArea.splitToCells());
            }
        }
    }

    protected void setCellF7Style(
            ISpreadContainer spreadContainer,
            CellArea cellArea) {
        // The two-argument form always clears the cell values.
        setCellF7Style(spreadContainer, cellArea, true);
    }


    /**
     * 从行列分组面板获取数据区设置. 仅从界面获取, 没做合法性检查
     */
    protected IDataAreaSetting buildFromRowColDimsPanel() {
        // Rebuilds the edited area from the panel state. The new setting keeps the old id,
        // business model, usage and page entries and takes the active range; relation areas also
        // keep their old area view points. List mode and row/column mode then read the panels
        // differently, floats are regenerated, and the new setting replaces the old one in the
        // sheet manager.
        IDataAreaSetting old = getMultiAreaSetting();
        if (old == null) {
            return null;
        }

        IDataAreaSetting areaSetting = new DataAreaSetting(old.getAreaRangeId());
        areaSetting.setAreaRange(getActiveDataArea());
        areaSetting.setBizModelNum(old.getBizModelNum());
        areaSetting.setUsage(old.getUsage());
        areaSetting.setBizModelId(old.getBizModelId());
        areaSetting.getPagemembentry().addAll(old.getPagemembentry());
        if (old.isRelation()) {
            //copy old data
            areaSetting.getAreaViewpointmembentry().addAll(old.getAreaViewpointmembentry());
        }

        List<String> rowDims = new ArrayList<>(16);
        List<String> colDims = new ArrayList<>(16);

        List<IHeaderInfo> rowHeaders = new ArrayList<>(16);
        List<IHeaderInfo> colHeaders = new ArrayList<>(16);

        if (old.isRelationListMode()) {
            buildFromPanel4ListMode(colDims, colHeaders, areaSetting, old);
        } else {
            buildFromPanel4RowColMode(rowDims, rowHeaders, colDims, colHeaders, areaSetting, old);
        }

        // 生成新浮动区域集合
        reGenerateFloatArea(old, areaSetting);
        getSheetManager().replaceAreaRange(old, areaSetting);
        cacheSheetManager();
        return areaSetting;
    }

    /**
     * Row/column mode: area view points come from the area-hidden panel, and row and column
     * dimensions and headers come from the row and column panels.
     */
    private void buildFromPanel4RowColMode(List<String> rowDims, List<IHeaderInfo> rowHeaders,
                                           List<String> colDims, List<IHeaderInfo> colHeaders,
                                           IDataAreaSetting areaSetting, IDataAreaSetting old) {
        if (areaSetting == null || rowDims == null || rowHeaders == null
                || colDims == null || colHeaders == null) {
            return;
        }
        areaSetting.getAreaViewpointmembentry().addAll(getAreaViewPoints());

        addDimsAndHeaders(rowDims, rowHeaders, true);
        addDimsAndHeaders(colDims, colHeaders, false);

        // 关系数据集
        if (old.getRelationAreaInfo() != null) {
            // Relation areas keep the old RelationAreaInfo object and update it in place: where
            // the Metric header sits and, outside list mode, the row and column field lists. Plain
            // areas store the dimension lists directly.
            RelationAreaInfo ri = old.getRelationAreaInfo();
            ri.setMetricInRow(rowHeaders.stream()
                    .anyMatch(e -> "Metric".equals(e.getType())));
            if (!areaSetting.isRelationListMode()) {
                ri.setRows(rowDims);
                ri.setCols(colDims);
            }

            areaSetting.setRelationAreaInfo(ri);
        } else {
            areaSetting.setRowdims(rowDims);
            areaSetting.setColdims(colDims);
        }
        // After the headers are set, float and fixed member settings are copied from the old area.
        // The flag set by cross-panel drags tells the copy to drop float member settings.
        areaSetting.setRowHeaders(rowHeaders);
        areaSetting.setColHeaders(colHeaders);

        // copy浮动设置
        TemplateProcessHelper.copyFloatSetting(areaSetting, old);
        // 维度是否删除项目固定值成员
        TemplateProcessHelper.copyFixMemberSetting(areaSetting, old, this.isClearFloatMemberSetting());
    }

    /**
     * List mode: only the column panel is read; rows are the relation's fixed dimensions and are
     * left untouched.
     */
    private void buildFromPanel4ListMode(List<String> colDims, List<IHeaderInfo> colHeaders,
                                         IDataAreaSetting areaSetting, IDataAreaSetting old) {
        if (areaSetting == null || colDims == null || colHeaders == null) {
            return;
        }
        //rowDims 行是来自关系里面的固定维度，不能删除
        addDimsAndHeaders(colDims, colHeaders, false);
        areaSetting.setColdims(colDims);
        areaSetting.setColHeaders(colHeaders);

        CellArea ca = new CellArea(areaSetting.getAreaRange());

        // Widens the area when it has fewer columns than headers. Example: a three-column area
        // with five headers is widened to five columns from its first column.
        if (ca.getCc() < colHeaders.size()) {
            ca.setCc((colHeaders.size()));
            areaSetting.setAreaRange(ca.toString());
        }

        RelationAreaInfo ri = null;
        // The old RelationAreaInfo is updated in place: its columns are replaced, and field scopes
        // of fields no longer shown are removed.
        if (old != null && (ri = old.getRelationAreaInfo()) != null) {
            //不要设置\清除Rows，Rows是固定维度，不能删除
            ri.setCols(colDims);
            //清除不在colDims的里面的维度，比如Entity
            ri.getFieldScopes().entrySet().removeIf(e -> !colDims.contains(e.getKey()));
        }
        setAreaViewpointmembentry(areaSetting, old);
        if (old != null) {
            // Row float infos carry over from the old area.
            areaSetting.getFloatInfos(true).addAll(old.getFloatInfos(true));
        }
        //删除维度视点
        areaSetting.getAreaViewpointmembentry().removeIf(e -> colDims.contains(e.getNumber()));

        // Non-filter page dimensions that became columns would leave the page; if a GETPOVDIM
        // formula still refers to one, a KDBizException stops the change. Page entries are then
        // pruned. Example: columns [Entity, Account] and page entries Entity (non-filter), Year
        // (non-filter), Account (filter) and Scene (filter) keep Year and Account.
        Set<String> willRemovedFromPage = old == null ? new HashSet<>(16) :
                old.getPagemembentry().stream()
                        .filter(e -> !e.isFilterDim()
                                && colDims.contains(e.getNumber()))
                        .map(IBaseEntry::getNumber)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
        if (!willRemovedFromPage.isEmpty()) {
            List<IDataAreaSetting> remainingAreas = getSheetManager().getAreaRanges().stream()
                    .filter(as -> !as.getAreaRange().equals(old.getAreaRange()))
                    .collect(Collectors.toList());

            String refDim = TemplateProcessHelper.checkPageDimGetPovDimRef(getSheetManager(),
                    willRemovedFromPage, remainingAreas);
            if (refDim != null) {
                throw new KDBizException(ResManager.loadKDString("页面维\"%s\"已存在GETPOVDIM公式引用，请删除引用后再执行字段设置操作。",
                        "AbstractTemplateProcessPlugin_GetPovDimRef2", "epm-emr-formplugin",
                        new Object[]{refDim}));
            }

        }
        //删除页面维,列表分析模式下，字段就是行和列（关系维在关系里单独保存）
        areaSetting.getPagemembentry()
                .removeIf(e -> (!e.isFilterDim()
                        && colDims.contains(e.getNumber()))
                        || (e.isFilterDim() && !colDims.contains(e.getNumber()))
                );
        areaSetting.setRelationAreaInfo(ri);
        areaSetting.refresh();
    }

    /**
     * 记录维度编码（域前缀+编码）-《域编码+编码》,属性《域编码+属性编码+属性实体编号》的映射关系, 与前端面板保持一致，提高判断效率
     */
    private Map<String, String> numberMap              = null;

    /**
     * 修复页面维信息
     * @param areaSetting
     * @param old
     */
    private void setAreaViewpointmembentry(IDataAreaSetting areaSetting, IDataAreaSetting old) {
        //没有旧设置时不处理
        if(old == null){
            return;
        }
        //模板存在的所有维度，域编码_编码
        Set<String> allFieldsInTemplate = areaSetting.getPagemembentry().stream().map(e -> e.getNumber()).collect(Collectors.toSet());

        // For relation areas, collects every field the template already uses: page entries, the
        // relation's row and column fields, and the column panel entries. Duplicate area view
        // points are dropped. Every other relation model field that is neither basic data nor a
        // From/Route field is added as a new view point. Example: model fields a, b, c, d, with a
        // in a column, b on the page and d basic data, adds c only.
        BizModelBean modelBean = getRelationModelBean(getBizModelId(old));
        Set<String> allFieldsInModel = new HashSet<>(getColFields(modelBean));
        if (old.isRelation()) {
            //关联维增加表格上面的字段
            if (areaSetting.getRelationAreaInfo() != null) {
                allFieldsInTemplate.addAll(areaSetting.getRelationAreaInfo().getRowColFields());
            }
            //关联维增加表格中的字段
            Map<String, String> numberMap = getNumberMap();
            if(MapUtils.isNotEmpty(numberMap)){
                List<String> col = getCol();
                col.forEach(c -> allFieldsInTemplate.add(numberMap.get(c)));
            }
            //去除重复的视图维
            List<IViewPointDimensionEntry> areaViewpointmembentry = areaSetting.getAreaViewpointmembentry();
            if(CollectionUtils.isNotEmpty(areaViewpointmembentry)){
                // A view point for a field already covered is removed; otherwise its field is
                // recorded, so a second view point for the same field is removed.
                Iterator<IViewPointDimensionEntry> iterator = areaViewpointmembentry.iterator();
                while (iterator.hasNext()) {
                    IViewPointDimensionEntry entry = iterator.next();
                    if(allFieldsInTemplate.contains(entry.getNumber())){
                        iterator.remove();
                    }else {
                        allFieldsInTemplate.add(entry.getNumber());
                    }
                }
            }

            //去除公用的字段，其余字段补充为视图维
            if(CollectionUtils.isNotEmpty(allFieldsInModel)){
                allFieldsInModel.removeAll(allFieldsInTemplate);
                Map<String, BizModelFieldBean> fieldBeanMap = getFieldBeanMap(modelBean);
                if(allFieldsInModel.size() > 0){
                    allFieldsInModel.forEach(c -> {
                        BizModelFieldBean fieldBean = fieldBeanMap.get(c);
                        if(fieldBean != null && RelationTypeEnum.BASICDATA != fieldBean.getRelationType() && !DomainProvider.isFromRouteDims(fieldBean)){
                            IViewPointDimensionEntry vpde = new DefaultViewPointDimensionEntry();
                            vpde.setId(fieldBean.getId());
                            vpde.setNumber(fieldBean.getNumber());
                            vpde.setName(fieldBean.getNameString());
                            areaSetting.getAreaViewpointmembentry().add(vpde);
                        }
                    });
                }
            }
        }
    }

    /**
     * 将行列字段从面板同步到设置
     */
    protected void syncSettingFromPanel(){
        // Applies the panel state to the area. The spread JSON is requested for a repaint only
        // when needRepaint has set its flag.
        IDataAreaSetting afterSync = buildFromRowColDimsPanel();
        if(afterSync != null && Boolean.TRUE.toString().equals(getPageCache().get("needRepaint"))){
            getSpreadContainer().getSpreadJson("showAreaSetting");
        }
    }

    /**
     * Sets the repaint flag read by syncSettingFromPanel and marks the template dirty.
     */
    protected void needRepaint() {
        getPageCache().put("needRepaint", Boolean.TRUE.toString());
        setDataChanged(true);   //标志着发生了变化
    }

    /**
     * 获取视图维度实体信息
     * @return
     */
    protected List<IViewPointDimensionEntry> getAreaViewPoints(){

        // Creates one view point per area-hidden panel entry. The member comes from the value
        // selected in that panel element, with its view number resolved from the view id. Entries
        // without a value get no member, which beforeSaveMultiSheetTemplateModel rejects for
        // non-relation areas.
        List<IViewPointDimensionEntry> avps = new ArrayList<>(16);
        for(String view : getViewEntry()){
            IDimension dim = this.getDimByNumber(getNumberMap().get(view));
            IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
            viewPointDimensionEntry.setDimension(dim);
            //获取值
            Map<String, String> value = getDynamicPageHelper().getDimMemberValueMap(reverseConvertSign("areaviewpanel",view));
            if(MapUtils.isNotEmpty(value)){
                IDimensionMember member = getDynamicPageHelper().buildDimensionMember(value);
                member.setViewNumber(getViewNumber(member.getViewId()));
                viewPointDimensionEntry.setMember(member);
            }

            avps.add(viewPointDimensionEntry);
        }

        return avps;
    }



    /**
     * Turns the row or column panel entries into header infos. Properties and metrics add only
     * headers, while dimensions and relation fields add both a number and a header. Entries that
     * cannot be resolved are skipped.
     */
    protected void addDimsAndHeaders(List<String> dimNumbers, List<IHeaderInfo> headerInfos, boolean isRow){

        if(dimNumbers == null || headerInfos == null){
            return;
        }

        List<String> rowCols = this.getRowColEntry(isRow);
        for(String rowcol : rowCols){
            QuoteTypeEnum type = this.getSignType(rowcol);
            switch (type){
                case PROPERTY:
                    EmrPropertyEntry prop = this.getPropertyEntryFromSign(rowcol);
                    if(prop != null){
                        headerInfos.add(new HeaderInfo(prop.getId(), prop.getNumber(), prop.getName(), "Property", prop.getRefDimNumber(), prop.getRefField()));
                    }
                    break;
                case MEMBER:
                    //维度
                    IDimension dim = this.getDimByNumber(getNumberMap().get(rowcol));
                    if(dim != null){
                        dimNumbers.add(dim.getNumber());
                        headerInfos.add(new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(), "Dimension",""));
                    }
                    break;
                case FIELD:
                    BizModelFieldBean field = this.getRelaFieldMap().get(getNumberMap().get(rowcol));
                    if(field != null){
                        dimNumbers.add(field.getNumber());
                        DimensionBean rd = field.getDimensionBean();
                        headerInfos.add(new HeaderInfo(field.getId(), field.getNumber(), field.getNameString(), "RelField", rd != null ? rd.getNumber(): null));
                    }
                    break;
                case METRIC:
                    headerInfos.add(new HeaderInfo("Metric", "Metric", null));
                    break;
                default:
                    break;
            }
        }

    }


    public abstract ITemplateMemberService getTemplateMemberService();


    /**
     * Returns the area's business model id, resolving it from the model number and storing it on
     * the area when only the number is set. A null area falls back to the current business model
     * of the form.
     */
    public Long getBizModelId(IDataAreaSetting areaSetting) {
        if (areaSetting != null) {
            Long id = areaSetting.getBizModelId();
            if (IDUtils.isNull(id) && StringUtils.isNotEmpty(areaSetting.getBizModelNum())) {
                BizModelBean modelBean = getModelCache().getBizModelByNum(areaSetting.getBizModelNum());
                id = modelBean.getId();
                areaSetting.setBizModelId(id);
            }
            return id;
        }
        return getCurrentBizModelId();
    }

    /*
	 *获取所有维度
	 */
    protected List<IDimension> getAllDims() {
        return this.getTemplateMemberService().getAllDims(null);
    }
    /**
     * Two levels: the field for this instance, then the serialized page-cache copy, then the
     * member service, whose result is written back to the cache.
     */
    protected List<IDimension> getAllDimsCache(){
        if(CollectionUtils.isEmpty(allDims)){
            String seria = getPageCache().get("allDims");
            if(StringUtils.isNotEmpty(seria)){
                allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(seria);
            }else{
                allDims = getAllDims();
                getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(allDims));
            }
        }

        return allDims;
    }

    /*
         * 根据编码获取维度
         */
    protected IDimension getDimByNumber(String dimNumber) {
        IDimension dimension = this.getTemplateMemberService().getDimension(dimNumber);
        return dimension;
    }
    protected String getPropertyEntity(){
        return this.getTemplateMemberService().getPropertyEntity();
    }

    protected List<PropertyEntry> getAllPropertys() {
        return this.getTemplateMemberService().getAllPropertys(null);
    }
    /**
     * Same two-level caching as getAllDimsCache, applied to properties.
     */
    protected List<PropertyEntry> getAllPropertysCache(){
        if(CollectionUtils.isEmpty(allPropertys)){
            String seria = getPageCache().get("allPropertys");
            if(StringUtils.isNotEmpty(seria)){
                allPropertys = (List<PropertyEntry>) ObjectSerialUtil.deSerializedBytes(seria);
            }else{
                allPropertys = getAllPropertys();
                getPageCache().put("allPropertys", ObjectSerialUtil.toByteSerialized(allPropertys));
            }
        }

        return allPropertys;
    }

    /**
     * Queries the full property list through getAllPropertys on each call rather than the cached
     * list, and lets the helper match by dimension, property and field numbers.
     */
    protected EmrPropertyEntry getPropertyEntry(String dimNumber, String propNumber, String fieldNumber){
        return DimPropertyHelper.getPropertyEntry(dimNumber, propNumber, fieldNumber, getAllPropertys());
    }
    /**
     * Only the drop event from the dynamic panels is handled; its arguments go to dealElementDrop.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name=e.getEventName();
         if("drop".equals(name)){
             //元素放置
             String eventArgs=e.getEventArgs();
             dealElementDrop(eventArgs);
         }
    }
    /**
     * Routes dialog results by action id. After the switch, any id that passes checkControlKey is
     * also treated as a member selection made in a panel field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returndata = closedCallBackEvent.getReturnData();
        switch (key) {
            case "index_close_callback":
                if (closedCallBackEvent.getReturnData() !=null) {//返回值不为空时候保存成功
                    getView().showSuccessNotification(ResManager.loadKDString("指标信息保存成功。", "AbstractTemplateProcessPlugin_57", "epm-emr-formplugin", new Object[0]));
                }
                break;//指标维护界面保存方法
             case "btn_areasetting":
                 // Applies the area design result, then re-enables the toolbar items and spread
                 // menus that were disabled when the design form opened.
                 areaDesignCallBack(returndata);
                 controlSpreadAndBtn("selectArea", false);
                 break;
             case "btn_baseinfo":
                 updateTemplateBaseInfo(returndata);
                 break;
             case "callBack4SeqSetting":
                 controlSpreadAndBtn("VIEW_DEFAULT", false);
                 break;
             case "rowCellF7":
             case "colCellF7":
                 handleCellF7ReturnValues(closedCallBackEvent);
                 break;
             case "rowCellField":
             case "colCellField":
                 handleFieldSettingReturnValue(closedCallBackEvent);
                 break;
             case "CALLBACK_ROWPROPERTYSETTING":
                 propertySettingCallBack(closedCallBackEvent, true);
                 break;
             case "CALLBACK_COLPROPERTYSETTING":
                 propertySettingCallBack(closedCallBackEvent, false);
                 break;
             case "CALLBACK_SETCOLFIELDS":
                 colFieldsSettingCallBak(closedCallBackEvent);
                 break;
             case "spreadF7Click_rela":
                 spreadF7ClickCallBack_Rela(closedCallBackEvent);
                 break;
             case "btn_sortsetting":
                 sortSettingCallBack(closedCallBackEvent);
                 break;
             case "btn_floatparametersetting":
                 floatParameterSettingCallBack(closedCallBackEvent);
                 break;
             case "rowfieldsortlab":
             case "colfieldsortlab":
                 handleFieldSortCallBack(closedCallBackEvent);
                 break;
             case "btn_component":
                 handleComponentCloseCallBack(closedCallBackEvent);
                 break;
             case "setFormula":
             case "selectFormula":
                 // A formula returned by either formula dialog is written to the remembered cell.
                 if (closedCallBackEvent.getReturnData() != null) {
                     handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
                 }
             default:
                 break;
        }

        //方便扩展，先判断
        if(checkControlKey(key)){
            Pair<String, List<Map<String, String>>> result = getTemplateMemberService().f7ClosedCallBack(key, returndata);
            if(null != result){
                this.getDynamicPageHelper().putDimMemberValueAndUpdateAllPoint(key, CollectionUtils.isNotEmpty(result.p2) ? result.p2.get(0) : Maps.newHashMap(), result.p1);
                //刷新维度和属性
                this.needRepaint();
                this.syncSettingFromPanel();
            }
        }
    }

    /**
     * The sort dialog returns the reordered field infos serialized. The row or column headers are
     * reordered, panel caches dropped, and the area redrawn via showAreaSetting.
     */
    public void handleFieldSortCallBack(ClosedCallBackEvent cbe) {
        if(cbe.getReturnData() instanceof String){
            boolean isRow = "rowfieldsortlab".equals(cbe.getActionId());
            List<RowColFieldInfo> rowColFieldInfoList = (List<RowColFieldInfo>)deSerializedBytes((String)cbe.getReturnData());
            TemplateProcessHelper.adjustRowColHeader(getMultiAreaSetting(),isRow,rowColFieldInfoList);
            clearDimsPanelCache();
            cacheSheetManager();
            getSpreadContainer().getSpreadJson("showAreaSetting");
        }
    }

    /**
     * Result of the area design form: a JSON map with the serialized area, isNewArea, isResetArea
     * and, for existing areas, the new range under area.
     */
    public void areaDesignCallBack(Object returnDataObj) {
        if (returnDataObj instanceof String) {
            Map<String, String> returnData = SerializationUtils.fromJsonString((String)returnDataObj,Map.class);
            String returnDataAreaStr = returnData.get("returnDataArea");
            boolean isNewArea = "true".equals(returnData.get("isNewArea"));
            boolean isResetArea ="true".equals(returnData.get("isResetArea"));
            boolean isAreaExpended = false;

            if (returnDataAreaStr != null) {
                getPageCache().remove("selectArea");
                getPageCache().remove("verifyArea");
                IDataAreaSetting newAreaSet = (IDataAreaSetting)deSerializedBytes(returnDataAreaStr);

                IDataAreaSetting oldMul = null;
                if (!isNewArea) {

                    // For an existing area the returned setting still carries its old range. When
                    // the range grew, columns are inserted at the bottom-right, the area widens
                    // only if the insertion reaches its right edge, and the new range is set.
                    // Example: B2:D5 changed to B2:F5 inserts two columns.
                    String oldRange = newAreaSet.getAreaRange();
                    String newRange = returnData.get("area");
                    for (IDataAreaSetting ds : getSheetManager().getAreaRanges()) {
                        if (ds.getAreaRange().equals(oldRange)) {
                            oldMul = ds;
                            if(!oldRange.equals(newRange)) {//区域发生了调整
                                isAreaExpended = true;
                                int expendedColCnt = TemplateProcessHelper.getExpendedRowColSize(oldRange,newRange,false);
                                List<Integer> insertCols = TemplateProcessHelper.getInsertIndex2BottomRightArea(getSheetManager().getAreaRanges(),expendedColCnt,false);
                                insertRowCol(false, insertCols, insertCols.contains(new RangeModel(oldRange).getX_end()));
                                newAreaSet.setAreaRange(newRange);
                            }
                            break;
                        }
                    }
                }

                // Floats of the old area lose their red points, floats are generated for the new
                // setting, and it replaces the old one (for a new area oldMul is null). Common
                // pages are then synchronized.
                reGenerateFloatArea(oldMul,newAreaSet);
                getSheetManager().replaceAreaRange(oldMul,newAreaSet);
                getSheetManager().syncCommonPages(getModelId(),newAreaSet);
                cacheSheetManager();

                // The dirty flag is set only for reset or grown areas.
                setDataChanged(isResetArea || isAreaExpended);//区域发生了变化
                // New, reset or grown areas become the active area and current business model, and
                // the spread JSON is requested so showAreaSetting redraws.
                if (isNewArea || isResetArea || isAreaExpended) {
                    //调整当前模型
                    setCurrentBizModel(newAreaSet.getBizModelId());
                    setActiveDataArea(newAreaSet.getAreaRange());

                    if(isEditDataArea()){
                        clearDimsPanelCache();
                    }

                       //刷新表格背景
                    getSpreadContainer().getSpreadJson("showAreaSetting");

                }
            }
        }
    }

    /**自动处理浮动区域开始****/

    private void reGenerateFloatArea(IDataAreaSetting oldSetting, IDataAreaSetting newSetting) {

        // Clears red points of the old setting's row and column floats first. It then generates,
        // styles and caches floats for the new setting in both directions.
        if (oldSetting != null && CollectionUtils.isNotEmpty(oldSetting.getFloatInfos(true)))
            getFloatAreaHandler(oldSetting, true, true,false).drawRedPoint(false).startToInvoke();
        if (oldSetting != null && CollectionUtils.isNotEmpty(oldSetting.getFloatInfos(false)))
            getFloatAreaHandler(oldSetting, false, true,false).drawRedPoint(false).startToInvoke();
        autoGenerateFloatArea(newSetting,true,true,true,false,true);
        autoGenerateFloatArea(newSetting,false,true,true,false,true);

    }

    /**
     * The sort dialog returns, per float range string, the top count and the sort dimensions.
     * Every float info of every area is updated, and floats whose range is missing from the map
     * lose both settings.
     */
    private void sortSettingCallBack(ClosedCallBackEvent closedCallBackEvent){
        if(closedCallBackEvent != null && closedCallBackEvent.getReturnData() instanceof String){

            Map<String, Pair<Integer, List<SortDiminfo>>> returnMap =
                    (Map<String, Pair<Integer, List<SortDiminfo>>>)deSerializedBytes((String)closedCallBackEvent.getReturnData());
            List<IDataAreaSetting> areaSettings = getSheetManager().getAreaRanges();
            for(IDataAreaSetting as : areaSettings){
                List<IFloatInfo> floatInfos = new LinkedList<>();
                floatInfos.addAll(as.getFloatInfos(true));
                floatInfos.addAll(as.getFloatInfos(false));
                for(IFloatInfo f : floatInfos){
                    String floatRange = as.getFloatRange(f).toString();
                    Pair<Integer, List<SortDiminfo>> pair = returnMap.get(floatRange);
                    if(pair != null){
                        f.setTop((Integer)pair.p1);
                        f.setSortDimInfos(pair.p2);
                    }else{
                        f.setTop(null);
                        f.setSortDimInfos(null);
                    }
                }
            }

            cacheSheetManager();
        }

    }

    /**
     * Same lookup for float parameters, but floats missing from the map keep their current
     * parameters.
     */
    private void floatParameterSettingCallBack(ClosedCallBackEvent closedCallBackEvent){
        if(closedCallBackEvent != null && closedCallBackEvent.getReturnData() instanceof String){

            Map<String, FloatParameterSetting> returnMap =
                    (Map<String, FloatParameterSetting>)deSerializedBytes((String)closedCallBackEvent.getReturnData());
            List<IDataAreaSetting> areaSettings = getSheetManager().getAreaRanges();
            for(IDataAreaSetting as : areaSettings){
                List<IFloatInfo> floatInfos = new LinkedList<>();
                floatInfos.addAll(as.getFloatInfos(true));
                floatInfos.addAll(as.getFloatInfos(false));
                for(IFloatInfo f : floatInfos){
                    String floatRange = as.getFloatRange(f).toString();
                    FloatParameterSetting floatParameterSetting = returnMap.get(floatRange);
                    if(floatParameterSetting != null){
                        f.setFloatParameterSettingInfo(floatParameterSetting);
                    }
                }
            }
            cacheSheetManager();
        }

    }
    /**自动处理浮动区域结束****/



	/**
	 * 关联模型F7选择器返回，更新字段取数范围并刷新单元格显示
	 * @param evt
	 */
	protected void spreadF7ClickCallBack_Rela(ClosedCallBackEvent evt) {
		// Result of a relation list field selection, either a member F7 result or a serialized map
		// from the field float setting form. The field's scope is stored in the relation's field
		// scopes, or removed when empty. The clicked column spread cell then shows the result
		// text.
		IDataAreaSetting areaSetting = getMultiAreaSetting();
		RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
		String fieldNumber = null;
		String resultVal = null;
		IScopeInfo scopeInfo = null;

		// The field number is the one cached when the F7 opened; the scope is built only when the
		// area has relation info.
		if (evt.getReturnData() instanceof MultiF7Result) {
			MultiF7Result result = (MultiF7Result) evt.getReturnData();
			fieldNumber = getSpreadF7SelectDimNumber();
			if (result != null) {
				if (StringUtils.isNotEmpty(fieldNumber) && ri != null) {
					scopeInfo = getScopeInfoFromF7Result(getRelaFieldMap().get(fieldNumber), result);
				}
				resultVal = result.toString();
			}
		} else if (evt.getReturnData() instanceof String) {//普通成员F7获取结果
			// Map result: the field and scope come from the form, and an empty scope counts as
			// cleared.
			Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) evt.getReturnData());
			fieldNumber = (String) returnMap.get("fieldbeannumber");
			scopeInfo = (IScopeInfo) returnMap.get("fieldbeanscope");
			if (CondFilterHelper.isNotEmptyScope(scopeInfo)) {
				scopeInfo.setFloat(true);
				scopeInfo.setNumber(fieldNumber);
				// The cell text follows the current display mode, either an expression or readable
				// scope text.
				resultVal = isExpressionDisplay() ? ExpressionTransHelper.trans2ScopeExpr(scopeInfo.getFieldScope()) : CondFilterHelper.transScopeInfo(scopeInfo);
			} else {//空结果处理
				scopeInfo = null;
			}
		}

		if (fieldNumber != null && ri != null) {
			if (scopeInfo == null) {
				ri.getFieldScopes().remove(fieldNumber);
			} else {
				ri.getFieldScopes().put(fieldNumber, scopeInfo);
			}

			setDataChanged(true);
			cacheSheetManager();
			// The cell position comes from the selector cached by spreadF7Click.
			SpreadSelector s = getSpreadF7Selector();
			if (s != null)
				getColSpreadContainer().updateCellValue2(
						Collections.singletonList(new OneCell(s.getStartRow(), s.getStartCol(), resultVal)));
		}
	}

	/**
	 * Converts a member F7 result for a dimension-backed field into a float scope. The scope holds
	 * one row/column dimension entry with the view, every selected member and, when returned, the
	 * display mode. A missing field, result or dimension gives null.
	 */
	private IScopeInfo getScopeInfoFromF7Result(BizModelFieldBean fb, MultiF7Result result) {
		if (fb == null || result == null || fb.getDimensionBean() == null) {
			return null;
		}

		IScopeInfo scopeInfo = new ScopeInfo();
		DefaultRowColDimensionEntry pe = new DefaultRowColDimensionEntry();

		DimensionBean dimBean = fb.getDimensionBean();
		pe.setDimension(new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber()));

		pe.setViewId(result.getViewId());
		pe.setViewNumber(result.getViewNumber());
		List<EpbsSelectedMember> members = result.getSelectedMemberList();
		Long modelId = getModelId();
		String dimNumber = dimBean.getNumber();
		members.forEach(m->pe.addOneMember(SpreadMemberHelper.getIDimensionMember(modelId,dimNumber, m)));

		if (result.getCustomReturnData("memberdisplay") instanceof String) {
			pe.setMemberDisplay(FloatMemberDisplayEnum.getEnumByNumber((String) result.getCustomReturnData("memberdisplay")));
		}

		scopeInfo.setRowColDimensionEntry(pe);
		scopeInfo.setFloat(true);
		scopeInfo.setNumber(fb.getNumber());

		return scopeInfo;
	}



	/**
	 * The current business model lives in the form field currentbizmodel; null clears it.
	 */
	protected void setCurrentBizModel(Long id){
		this.getModel().setValue("currentbizmodel",id);
	}
	protected DynamicObject getCurrentBizModel(){
		return  (DynamicObject)this.getModel().getValue("currentbizmodel");
	}

	/**
	 * Reads the id sub-property of the same field directly.
	 */
	protected Long getCurrentBizModelId(){
		return  (Long)this.getModel().getValue("currentbizmodel_id");
	}

	protected Long getBizDomainId() {
		return this.getTemplateBaseInfo().getBusinessDomain();
	}

	/**
	 * True when a business model is set and the model cache marks it as a relation model or an
	 * extended multi model.
	 */
	protected boolean isRelation() {
		DynamicObject bizModel = getCurrentBizModel();
		return bizModel != null && getModelCache().getBizModelById(bizModel.getLong("id")).isRelationModelOrExtMultiModel();
	}

	protected boolean isEditRelation() {
		return "VIEW_EDITAREA_REL".equals(getCurrentView());
	}

	//返回选择的维度
	protected void colFieldsSettingCallBak(ClosedCallBackEvent closedCallBackEvent) {
		// Result of the column field selector: the selected field numbers define the new column
		// headers, with kept properties of kept fields included. The area is widened if needed and
		// the column panel replaced; when entries changed, the area is rebuilt from the panels.
		Object backData = closedCallBackEvent.getReturnData();
		if (backData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) backData;
			List<String> newEntries = new ArrayList<>();
			IDataAreaSetting areaSetting = getMultiAreaSetting();
			boolean hasProperty = areaSetting.getColHeaders().stream().anyMatch(e -> "Property".equals(e.getType()));
			List<String> selectedFields = col.stream().map(e -> e.getNumber()).collect(Collectors.toList());
			List<IHeaderInfo> newHeaders = calcNewHeaders(selectedFields, areaSetting.getColHeaders());

			//创建新列头
			for (IHeaderInfo headerInfo : newHeaders) {
				// Only relation field and property headers produce panel entries; metric headers
				// are not carried into the new list.
				if ("RelField".equals(headerInfo.getType())) {
					setDimInfoMapCache(getRelaFieldMap().get(headerInfo.getNumber()), newEntries);
				} else if ("Property".equals(headerInfo.getType())) {
					setDimInfoMapCache(DimPropertyHelper.getPropertyFromHeader(headerInfo), newEntries);
				}
			}

			//插入新列
			RangeModel rangeModel = new RangeModel(areaSetting.getAreaRange());
			// Inserts missing columns at the bottom-right. Example: a three-column area and five
			// entries insert two columns; the area itself grows when the insert positions include
			// its right edge.
			int colCount = rangeModel.getColSize();
			if (newEntries.size() > colCount) {
				int insertColCnt = newEntries.size() - colCount;
				List<Integer> insertCols = TemplateProcessHelper.getInsertIndex2BottomRightArea(getSheetManager().getAreaRanges(), insertColCnt, false);
				//插入到区域边界时，同时调整区域
				insertRowCol(false, insertCols, insertCols.contains(rangeModel.getX_end()));
			}


			//原有的列维度
			List<String> oldEntries = getRelationEntry(false);

			// oldEntries was read before this write, so the comparison below sees the previous
			// columns. Name and number maps are saved with the new entries.
			getPageCache().put("col", SerializationUtils.toJsonString(newEntries));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));

			// initDimsPanel returns at once if the panels were already built in this instance.
			initDimsPanel(true);

			boolean isChange = !newEntries.equals(oldEntries);
			if (isChange) {
				this.needRepaint();
				MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), getMultiAreaSetting(), false);

				syncSettingFromPanel();//从前端面板同步数据最新设置到后端

				// Properties are re-registered only when the area had property headers before the
				// change.
				if (hasProperty) {
					//刷新区域维度属性
					initAreaDimProperty(getMultiAreaSetting());
				}
			}
		}
	}

	/**
	 * 计算新的列表头集合
	 *
	 * @return
	 */
	private List<IHeaderInfo> calcNewHeaders(List<String> fieldNums, List<IHeaderInfo> oldHeaders) {
		// Example: old headers [RelField a, Property p of a, RelField b] and selected [b, c] give
		// [RelField b, RelField c]. a goes, and its property with it; b keeps its place; c is
		// appended.
		List<IHeaderInfo> newHeaders = new ArrayList<>(oldHeaders);
		Set<String> oldFieldNums = oldHeaders.stream().filter(e -> "RelField".equals(e.getType())).map(e -> e.getNumber()).collect(Collectors.toSet());

		//移除掉的项，以及其属性
		newHeaders.removeIf(e -> ("RelField".equals(e.getType()) && !fieldNums.contains(e.getNumber())) ||
				("Property".equals(e.getType()) && !fieldNums.contains(e.getRefField())));

		//添加新增项
		fieldNums.forEach(e -> {
			if (!oldFieldNums.contains(e)) {
				newHeaders.add(new HeaderInfo("RelField", e));
			}
		});
		return newHeaders;
	}


	/**
	 * 处理属性选择的返回结果，更新行列的属性标识号及其编码、名称缓存。
	 *
	 * @param closedCallBackEvent 对话框返回结果
	 * @param isRow               是否行
	 */
	protected void propertySettingCallBack(ClosedCallBackEvent closedCallBackEvent, boolean isRow) {
		// A null result is ignored; only map results are applied.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		if (closedCallBackEvent.getReturnData() instanceof Map) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			List<Map<String, String>> selectedPropItems = (List<Map<String, String>>) returnData.get("f7items");
			List<Map<String, String>> dimsWithProps = (List<Map<String, String>>) returnData.get("dims");
			IDataAreaSetting areaSetting = getMultiAreaSetting();

			//列表模式下，区域列数不足时插入列
			if (areaSetting.isRelationListMode()) {
				// List mode: selected properties plus relation columns must fit the area width,
				// otherwise columns are inserted. Example: two properties and three columns in a
				// four-column area insert one column.
				int checkHeaderSize = selectedPropItems.size() + areaSetting.getRelationAreaInfo().getCols().size();
				RangeModel rangeModel = new RangeModel(areaSetting.getAreaRange());
				int colSize = rangeModel.getColSize();
				if (checkHeaderSize > colSize) {
					int insertColCnt = checkHeaderSize - colSize;
					List<Integer> insertCols = TemplateProcessHelper.getInsertIndex2BottomRightArea(getSheetManager().getAreaRanges(), insertColCnt, false);
					//插入到区域边界时，同时调整区域
					insertRowCol(false, insertCols, insertCols.contains(rangeModel.getX_end()));
				}
			} else if (areaSetting.headerHasSetFloat(isRow)) {
				//检查预留的行头或列头位置是否足够
				List<IHeaderInfo> headersWithoutProp = areaSetting.getFilterHeaders(null, Sets.newHashSet(new String[]{"Property"}), isRow);
				// With floats set on this side, non-property headers plus selected properties must
				// fit the reserved header slots (index 0 for rows, index 1 for columns). Too many
				// stops the change with an error.
				int[] reservedRowColSize = TemplateProcessHelper.getReservedHeaderSize(areaSetting);

				int checkHeaderSize = selectedPropItems.size() + headersWithoutProp.size();
				//行
				if (isRow && checkHeaderSize > reservedRowColSize[0]) {
					getView().showErrorNotification(ResManager.loadKDString("行头位置未预留足够，不能添加新属性。", "AbstractTemplateProcessPlugin_11", "epm-emr-formplugin", new Object[0]));
					return;
					//列
				} else if (!isRow && checkHeaderSize > reservedRowColSize[1]) {
					getView().showErrorNotification(ResManager.loadKDString("列头位置未预留足够，不能添加新属性。", "AbstractTemplateProcessPlugin_12", "epm-emr-formplugin", new Object[0]));
					return;
				}
			}




			String areaCacheKey = getAreaCacheKey();


			// Compared before the cache is overwritten below.
			boolean isChange = checkPropertyChange(areaCacheKey, selectedPropItems, dimsWithProps);

			if(isChange){
				this.needRepaint();
			}

			List<Map<String, String>> allF7items=new ArrayList<>(16);
			// Properties of dimensions outside the dialog are kept from the cache, while the
			// dialog's selection replaces those of its own dimensions.
			allF7items = getPropMapsByDimOrFields(dimsWithProps,false);
			allF7items.addAll(selectedPropItems);
			List<String> rowcolList = isRelation() ? getRelationEntry(isRow) : getRowColEntry(isRow);
			// 从已插入属性列表中移除可能被去掉的属性标志
			removeProperty2RowcolList(allF7items, rowcolList, isRow);


			// The combined list becomes the area's property cache, and each property is placed in
			// the panel list next to its owner. An empty combination deletes the cache.
			if (CollectionUtils.isNotEmpty(allF7items)) {
				String f7dimPropertyJson = SerializationUtils.toJsonString(allF7items);

				getPageCache().put(areaCacheKey, f7dimPropertyJson);
				Map<String, String> numberMap = getNumberMap();
				Map<String, String> nameMap = getNameMap();

				for (Map<String, String> f7item : allF7items) {
					addSelProperty2RowcolList(rowcolList, numberMap, nameMap, f7item);
				}

				getPageCache().put("map", SerializationUtils.toJsonString(nameMap));
				getPageCache().put("cache_all_number", SerializationUtils.toJsonString(numberMap));

			} else {

				getPageCache().remove(areaCacheKey);
			}
			// The panel list is written back in both cases, so removed properties disappear from
			// it.
			getPageCache().put(isRow ? "row" : "col", SerializationUtils.toJsonString(rowcolList));

			initDimsPanel(true);

			// Special-cell marks and the area setting are refreshed only when the selection
			// changed.
			if(isChange) {
				MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), areaSetting,false);

				syncSettingFromPanel();//从前端面板同步数据最新设置到后端
			}
		}

	}

	/**
	 * Adds a property sign to the panel list after its owner and the owner's existing properties.
	 * Example: [dimA, propA1, dimB] plus a new property of dimA becomes [dimA, propA1, propA2,
	 * dimB]. The name and number maps get the sign even when no owner is found, but the sign is
	 * then not inserted.
	 */
	private void addSelProperty2RowcolList(List<String> rowcolList, Map<String, String> numberMap, Map<String, String> nameMap, Map<String, String> f7item) {
		if(rowcolList==null||numberMap==null||nameMap==null||f7item==null){
			return;
		}
		String propNum = f7item.get("number");
		String dimOrFieldNum = f7item.get("dimnum");

		String dimNum=null,fieldNum=null;
		// In relation models dimnum holds a field, and the dimension is read from that field's
		// dimension bean.
		if (isRelation()) {
			fieldNum = dimOrFieldNum;
			dimNum = getRelaFieldMap().get(fieldNum).getDimensionBean().getNumber();
		} else {
			dimNum = dimOrFieldNum;
		}

		String sign = getPropertySign(propNum, dimNum, fieldNum);
		EmrPropertyEntry propertyEntry = getPropertyEntry(dimNum, propNum, fieldNum);
		if(propertyEntry == null)
			return;

		numberMap.put(sign,propertyEntry.getNumber());
		nameMap.put(sign,propertyEntry.getName());

		if (!rowcolList.contains(sign)) {
			//插入到所属维度或字段及其已有属性之后
			int addIndex=-1;
			for(int i=0;i<rowcolList.size();i++){
				String rowcol = rowcolList.get(i);
				if(rowcol==null){
					continue;
				}
				String rowcolNumber = numberMap.get(rowcol);
				boolean isProp = isProperty(rowcol);
				EmrPropertyEntry propertyEntryRow=null;
				if(isProp) {
					propertyEntryRow = getPropertyEntryFromSign(rowcol);
				}
				// The last match wins, so the sign goes after the owner's final property; property
				// rows are matched through their reference dimension number.
				if((!isProp && dimOrFieldNum.equals(rowcolNumber))
						|| ( isProp && propertyEntryRow!=null && dimOrFieldNum.equals(propertyEntryRow.getRefDimNumber()))){
					addIndex = i+1;
				}
			}
			if(addIndex>-1) {
				rowcolList.add(addIndex, sign);
				// 添加属性缓存
				getDynamicPageHelper().putDimProperty(sign, f7item);
			}
		}
	}

	/**
	 * Signs to remove are those of cached properties of the dimensions now in range that are
	 * absent from the combined list. They leave both the panel list and the panel helper.
	 */
	private void removeProperty2RowcolList(List<Map<String, String>> allF7items, List<String> rowcolList, boolean isRow) {
		if(allF7items==null||rowcolList==null){
			return;
		}
		List<Map<String, String>> selF7Items = getPropMapsByDimOrFields(getRangeDimOrFields(isRow),true);
		Set<String> keepPropertySigns = allF7items.stream().map(e->e.get("sign")).collect(Collectors.toSet());
		Set<String> removePropertySigns = selF7Items.stream().map(e->e.get("sign")).collect(Collectors.toSet());
		removePropertySigns.removeIf(e->keepPropertySigns.contains(e));
		rowcolList.removeIf(e->isProperty(e) && removePropertySigns.contains(e));
		removePropertySigns.forEach(e->getDynamicPageHelper().removeDimProperty(e));
	}


	/**
	 * Compares the JSON of the dialog's selection with the cached properties of the same
	 * dimensions, ignoring case. Any difference in content or order counts as a change. An empty
	 * cache compares against an empty string, so any result, even an empty list, counts as a
	 * change.
	 */
	private boolean checkPropertyChange(String areaCacheKey,List<Map<String, String>> returnF7items,List<Map<String, String>> dims){
		String oldDimPropertyJson = getPageCache().get(areaCacheKey);
		String dimPropertyJson = (oldDimPropertyJson == null ? "" : oldDimPropertyJson);

		if (!StringUtils.isEmpty(oldDimPropertyJson)) {
			List<Map<String, String>> allF7Items = (List<Map<String, String>>) SerializationUtils.fromJsonString(oldDimPropertyJson, List.class);
			List<Map<String, String>> curF7Items = filterPropsByDimOrFields(allF7Items,dims,true);

			dimPropertyJson = SerializationUtils.toJsonString(curF7Items);

		}

		String curDimPropertyJson = SerializationUtils.toJsonString(returnF7items);

		return !curDimPropertyJson.equalsIgnoreCase(dimPropertyJson);
	}


	/**
	 * 处理取数条件的返回值：设置单元格的取数范围和显示名称，并切换单元格显示视图
	 */
	protected void handleFieldSettingReturnValue(ClosedCallBackEvent closedCallBackEvent) {
		// Result of the field float setting form for a row or column header cell; only the base64
		// map form is handled.
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		//判断行或者列
		boolean isRow = "rowCellField".equals(closedCallBackEvent.getActionId());
		if (closedCallBackEvent.getReturnData() instanceof String) {//普通成员返回
			boolean isExpression = isExpressionDisplay();
			Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) closedCallBackEvent.getReturnData());
			boolean isMetric = (Boolean) returnMap.get("ismetric");
			String fieldNumber = (String) returnMap.get("fieldbeannumber");
			String fieldName = (String) returnMap.get("fieldbeanname");
			IScopeInfo scopeInfo = (IScopeInfo) returnMap.get("fieldbeanscope");
			SpreadSelector selector = getRowColSpreadSelector(isRow);
			String scopeDisp = CondFilterHelper.transScopeInfo(scopeInfo);
			// Metrics show the field name before the scope text; other fields show the scope text
			// only.
			String dispName = isMetric ? fieldName + "：" + scopeDisp : scopeDisp;

			setFieldScopeInfo(selector.getStartRow(), selector.getStartCol(),
					fieldNumber, scopeInfo, dispName, isRow, true);

			// Redraws all header texts in the current display mode.
			switchCellDisplayView(isExpression ? "btn_exprview" : "btn_scopeview", getMultiAreaSetting());
		}
	}

	/**
	 * 设置单元格成员类对象
	 * 设置cache信息
	 * @param r
	 * @param c
	 * @param fieldNumber
	 * @param scopeInfo
	 */
	public void setFieldScopeInfo(int r, int c, String fieldNumber, IScopeInfo scopeInfo,String dispName,
								  boolean isRow, boolean autoGenFloatArea) {
		// Stores a field scope as the header object of a cell and shows its name; a null field or
		// scope does nothing. With autoGenFloatArea, floats on that side are regenerated
		// afterwards.
		if (fieldNumber == null || scopeInfo == null) {
			return;
		}

		ISpreadContainer spreadContainer = isRow ? getRowSpreadContainer() : getColSpreadContainer();

		scopeInfo.setNumber(fieldNumber);
		getSpreadF7Selector();
		IHeaderObject ho = new HeaderObject();
		ho.setType(QuoteTypeEnum.FIELD.getValue());
		ho.setFloat(scopeInfo.isFloat());
		ho.setNumber(fieldNumber);
		ho.setScopeInfo(scopeInfo);
		setCellMember(isRow, r, c, ho);
		// The object was stored before its name was set; it is the same instance, so the stored
		// object has the name too.
		ho.setName(dispName);
		spreadContainer.updateCellValue2(Lists.newArrayList(new ICell[]{new OneCell(r, c, ho.getName())}));

		if (autoGenFloatArea) {
			autoGenerateFloatArea(isRow, true);
		}
	}

	private Map<String, String> nameMap = null;


    /**
     * 处理点击左上角行、列操作的"固定/浮动"回调
     * @param closedCallBackEvent
     */
    protected void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        // Result of the member F7 opened from a header cell. A float choice stores a float scope
        // with its start offset and members in the header object; otherwise the members are
        // written as fixed members. Floats on that side are regenerated for any non-null result.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        boolean isRow = "rowCellF7".equals(closedCallBackEvent.getActionId());
        Object result = closedCallBackEvent.getReturnData();
        /***************************处理成员选择值**************************/
        if (result instanceof MultiF7Result) {
            // 获取f7选择回调数据
            MultiF7Result f7Result = (MultiF7Result) result;
            // 获取f7开始单元格
            SpreadSelector selector = getSpreadF7Selector();
            int r = selector.getStartRow();
            int c = selector.getStartCol();

            // chkfloat, floatstartpos and memberdisplay are custom values returned by the F7 form.
            boolean isFloat = Boolean.parseBoolean(f7Result.getCustomReturnData("chkfloat") + "");

            if (isFloat) {
                //获取目标行(列)
                IHeaderInfo hi = isRow ? getMultiAreaSetting().getRowHeaders().get(c) : getMultiAreaSetting().getColHeaders().get(r);
                //构造单元格对象
                IHeaderObject ho = new HeaderObject();
                // The header is chosen by column index in the row spread and by row index in the
                // column spread.
                ho.setFloat(true);
                ho.setViewId(f7Result.getViewId());
                ho.setViewNumber(f7Result.getViewNumber());
                ho.setName(f7Result.toString());
                //构造选中范围对象
                IScopeInfo scopeInfo = new ScopeInfo();
                scopeInfo.setNumber(hi.getNumber());
                scopeInfo.setFloat(true);
                // Parsed with Integer.parseInt; the scope takes the header's number.
                scopeInfo.setFloat_offset(Integer.parseInt(f7Result.getCustomReturnData("floatstartpos") + ""));
                scopeInfo.setRowColDimensionEntry(selectedMems2RowColDimensionEntry(f7Result.getSelectedMemberList()));
                if(f7Result.getCustomReturnData("memberdisplay") instanceof String){
                    scopeInfo.getRowColDimensionEntry().setMemberDisplay(
                            FloatMemberDisplayEnum.getEnumByNumber((String) f7Result.getCustomReturnData("memberdisplay")));
                }
                ho.setScopeInfo(scopeInfo);
                //更新单元格
                setCellMember(isRow, r, c, ho);
                ISpreadContainer spreadContainer = isRow ? getRowSpreadContainer() : getColSpreadContainer();
                // The cell shows a localized float range label that includes the result text.
                spreadContainer.updateCellValue2(Lists.newArrayList(new OneCell(r, c, ResManager.loadKDString("浮动范围：%s", "AbstractTemplateProcessPlugin_49", "epm-emr-formplugin", f7Result.toString()))));
                cacheSheetManager();
            } else {

                handelCellF7ReturnValues_fixMembers(r, c, f7Result.getSelectedMemberList(), isRow);
            }
        }
        //生成浮动区域
        autoGenerateFloatArea(isRow, true);
    }
    /**
     * 处理固定浮动的成员
     *
     * @param r
     * @param c
     * @param selectedMembers
     * @param isRow
     */
    protected void handelCellF7ReturnValues_fixMembers(int r, int c, List<EpbsSelectedMember> selectedMembers, boolean isRow) {
        // No members clears the model cell and the spread cell. Otherwise the float handler may
        // return rows or columns to insert so all members fit; after inserting, members are
        // written from the clicked cell onward and their names shown, with null for unmatched
        // members.
        if (CollectionUtils.isEmpty(selectedMembers)) {
            //更新模型
            updateTemplateModel_fix(r, c, null, isRow);
            setSpreadF7CellValue(r, c, null, isRow);
        } else {
            //1.更新模型
            List<IDimensionMember> members = new ArrayList<>(16);
            selectedMembers.forEach(m -> members.add(ObjectConvertUtils.selectedMem2DimMem(m)));
            FloatAreaHandler floatAreaHandler = getFloatAreaHandler(isRow, true);
            List<Integer> insertDatas = floatAreaHandler.fillFixMembers(members, r, c);
            if(CollectionUtils.isNotEmpty(insertDatas)){
                insertRowCol(isRow, insertDatas);
            }
            List<IDimMember> updatedMembers = updateTemplateModel_fix(r, c, members, isRow);
            //2.展示+属性列
            List<Object> names = new ArrayList<>(updatedMembers.size());
            updatedMembers.forEach(e -> names.add(e != null ? e.getName() : null));
            setSpreadF7CellValue(r, c, names, isRow);
        }
    }

    /**
     * 根据插入数据插入行或列，并调整区域设置
     *
     * @param isRow      true为行扩展，false为列扩展
     * @param insertDatas
     */
    private void insertRowCol(boolean isRow, List<Integer> insertDatas) {
        // Inserts and also adjusts the area range.
        insertRowCol(isRow, insertDatas, true);
    }

    /**
     * Order matters: the insert command is built, special cells marked, area settings adjusted
     * (when requested), spread views updated, formulas moved, and the sheet model adjusted last.
     * An empty index list does nothing.
     */
    private void insertRowCol(boolean isRow, List<Integer> insertDatas, boolean adjustArea){
        if(CollectionUtils.isNotEmpty(insertDatas)){
            //插入行或列
            AskExcuteInfo askExcuteInfo = FloatLogicHelper.getAskExcuteInfo(isRow, true, insertDatas, true);
            //处理特殊区域（浮动区域等）
            MarkSpecialCellHelper.dealSpecialCells(getView(), getSpreadKey(), getSheetManager(), false, true);
            //调整区域设置
            if(adjustArea){
                adjustMultiAreaSetting(askExcuteInfo);
            }
            //update2view
            updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), askExcuteInfo);
            updateFormulaAfterRowColChange();
            //调整SpreadSheet、SheetManager的一些属性
            SpreadDataModelUtil.adjustSheet(askExcuteInfo, getSheetManager());
        }
    }

    /**
     * Writes members into one header's objects starting at the clicked cell and stops at the area
     * edge. Example: area B3:E10 (first row index 2, eight rows), row header at column 0, click on
     * row 4: start index 2, maximum 7. Three members fill objects 2–4; eight members fill 2–7 and
     * the rest are dropped. Null or empty members clear only the clicked object.
     */
    public List<IDimMember> updateTemplateModel_fix(int r, int c, List<IDimensionMember> members, boolean isRow, boolean cacheSheetManager) {
        List<IDimMember> updatedMembers = new ArrayList<>(16);
        IDataAreaSetting multiAreaSetting = getMultiAreaSetting();
        if (multiAreaSetting == null) {
            return updatedMembers;
        }
        String f7SelectDimNumber = getSpreadF7SelectDimNumber();
        // Members without a cached dimension number are refused with an error.
        if (members != null && StringUtils.isEmpty(f7SelectDimNumber)) {
            getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "AbstractTemplateProcessPlugin_13", "epm-emr-formplugin"));
            return updatedMembers;
        }
        boolean updated = false;
        //计算从行列首开始，待赋值的索引
        CellArea cellArea = new CellArea(multiAreaSetting.getAreaRange());
        int areaRowColIndex = isRow ? r - cellArea.getR() : c - cellArea.getC();
        //是否溢出
        int maxAreaRowColIndex = isRow ? cellArea.getRc() - 1 : cellArea.getCc() - 1;
        List<IHeaderInfo> headerInfos = isRow ? multiAreaSetting.getRowHeaders() : multiAreaSetting.getColHeaders();
        List<IHeaderObject> headerObjects;
        IHeaderInfo headerInfo = null;
        headerObjects = null;
        int headerIndex = isRow ? c : r;
        // The header index must exist, and its object list is created when absent. Without a
        // header nothing changes.
        if (headerInfos != null && headerInfos.size() > headerIndex) {
            headerInfo = headerInfos.get(headerIndex);
            if (headerInfo != null) {
                headerObjects = headerInfo.getHeaderObjects();
                if (headerObjects == null) {
                    headerObjects = new SPArrayList();
                    headerInfo.setHeaderObjects(headerObjects);
                }
            }
        }
        if (headerObjects == null) {
            return updatedMembers;
        }
        if (members != null && !members.isEmpty()) {
            for (int i = 0; i < members.size(); i++) {
                IDimensionMember member = members.get(i);
                if(member != null) {
                    int index = areaRowColIndex + i;
                    if (index > maxAreaRowColIndex) {
                        //超出区域范围时停止
                        break;
                    }
                    IHeaderObject headerObject = headerObjects.get(index);
                    // A member replacing a float header object removes that object's scope.
                    if (headerObject != null && headerObject.isFloat()) {
                        //覆盖成员时，若之前存在浮动范围，则移除
                        headerObject.setScopeInfo(null);
                    }
                    if (headerObject == null) {
                        headerObject = new HeaderObject();
                        headerObjects.set(index, headerObject);
                    }
                    headerObject.setNumber(member.getNumber());
                    headerObject.setType(member.getType());
                    headerObject.setOffset(member.getOffset());
                    headerObject.setViewNumber(getViewNumber(member.getViewId()));
                    headerObject.setViewId(member.getViewId());
                    headerObject.setViewNumber(member.getViewNumber());
                    headerObject.setParentNum(member.getParentNum());

                    updatedMembers.add(new DimMember(member.getName(), member.getNumber(), member.getViewId(), member.getViewNumber(), member.getParentNum()));
                    updated = true;
                }
            }
        } else {
            headerObjects.set(areaRowColIndex, null);
            updatedMembers.add(null);
            updated = true;
        }
        // When the header's dimension or field has property headers, the neighbouring property
        // cells are recalculated for the updated members and shown.
        if (updated) {
            //处理附属维度字段
            //区分关联字段映射的维度、关联的维度
            String fieldNumber = "RelField".equals(headerInfo.getType()) ? headerInfo.getNumber() : null;
            String dimNumber = StringUtils.isNotEmpty(headerInfo.getRefDimension()) ? headerInfo.getRefDimension() : headerInfo.getNumber();
            //普通维？ 关联维？ 带附属属性维？
            if (!DimPropertyHelper.getDimPropPosMap(dimNumber, fieldNumber, headerInfos).isEmpty()) {
                //有附属属性维
                List<ICell> propCells = DimPropertyHelper.setMemberProperties(r, c, isRow, dimNumber, fieldNumber, updatedMembers, multiAreaSetting, getTemplateMemberService());
                //展示
                if (isRow) {
                    getRowSpreadContainer().updateCellValue2(propCells);
                } else {
                    getColSpreadContainer().updateCellValue2(propCells);
                }
            }
            // Passing false lets batch callers cache the sheet manager once at the end.
            if(cacheSheetManager){
                cacheSheetManager();
            }
            setDataChanged(true);
        }
        return updatedMembers;
    }

    public List<IDimMember> updateTemplateModel_fix(int r, int c, List<IDimensionMember> members, boolean isRow) {
        return updateTemplateModel_fix(r, c, members, isRow, true);
    }

    /**
     * Writes values one cell at a time down (row) or right (column) from the start cell and stops
     * past the area's last row or column. An empty or null list writes a single null.
     */
    protected void setSpreadF7CellValue(int r, int c, List<Object> values, boolean isRow) {
        ISpreadContainer spreadContainer = isRow ? getRowSpreadContainer() : getColSpreadContainer();
        if (values != null && !values.isEmpty()) {
            List<OneCell> eCells = new ArrayList<>(16);
            IDataAreaSetting area = getMultiAreaSetting();
            String[] areaRange = area.getAreaRange().split(":");
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            for (Object value : values) {
                if(isRow && r > endPoint.y || !isRow && c > endPoint.x) break;
                eCells.add(new OneCell(r, c, value));
                if (isRow) {
                    r++;
                } else {
                    c++;
                }
            }
            spreadContainer.updateCellValue2(Lists.newArrayList(eCells));
        } else {
            spreadContainer.updateCellValue2(Lists.newArrayList(new OneCell(r, c, null)));
        }
    }

    /**
     * Entry for F7 clicks on the header spreads; params carry r, c and the source spread key. The
     * click position is cached for the callbacks.
     */
    public void spreadF7Click(LinkedHashMap<String, Object> params) {
        if (params == null) {
            return;
        }
        Integer row = (Integer) params.get("r");
        Integer col = (Integer) params.get("c");
        String source = (String) params.get("source");

        boolean isRow = getRowSpreadKey().equals(source);
        boolean isCol = getColSpreadKey().equals(source);

        cacheSpreadF7Selector(row, col, source);
        IDataAreaSetting areaSetting = getMultiAreaSetting();
        if (areaSetting == null) {
            return;
        }
        RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
        // Relation list mode, column spread: dimension-library or model fields open a float member
        // F7 prefilled with the field's current scope. Other fields open the field float setting
        // form.
        if (isCol && ri != null && areaSetting.isRelationListMode()) {
            //列序时，关联界面、条件维度
            IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col, isRow);
            BizModelFieldBean fb = getRelaFieldMap().get(hi.getNumber());
            if (fb == null) {
                return;
            }
            if (fb.getRelationType() == RelationTypeEnum.DIMLIB || fb.getRelationType() == RelationTypeEnum.MODEL) {
                //打开F7
                DimensionBean dimension = fb.getDimensionBean();
                cacheSpreadF7SelectDimNumber(fb.getNumber());
                MemberF7Parameter f7Param = getTemplateMemberService().getMemberF7Parameter(dimension.getNumber());
                f7Param.setShowVar(TemplateProcessHelper.canSetVar(getModelId(), areaSetting, fb.getNumber()));
                f7Param.setEnableView(true);
                f7Param.setClearSelectWhenChangeView(false);//切换视图时保留已选
                //f7回显成员
                Long viewId = null;
                // An existing scope supplies the view, the members to preselect and its display
                // mode; otherwise the display defaults to NAME.
                IScopeInfo scopeInfo = ri.getFieldScopes().get(fb.getNumber());
                FloatMemberDisplayEnum displayEnum = FloatMemberDisplayEnum.NAME;
                if (scopeInfo != null) {
                    IPageDimensionEntry pe = ri.getPageDimensionEntry(fb.getNumber());
                    if (pe != null) {
                        String dimNumber = pe.getDimension().getNumber();
                        String viewNumber = pe.getViewNumber();
                        viewId = getTemplateMemberService().getViewId(dimNumber, viewNumber);
                        if (CollectionUtils.isNotEmpty(pe.getMembers())) {
                            f7Param.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(getModelId(), dimNumber, viewNumber, pe.getMembers()));
                        }
                        displayEnum = scopeInfo.getRowColDimensionEntry().getMemberDisplay();
                    }
                }
                //附加关联树过滤条件
                SpreadMemberHelper.addRelationDimFilter(fb, f7Param);
                f7Param.setMultiSelect(true);
                f7Param.setShowCustomProperty(true);
                f7Param.setShowTextAndTimeProp(true);
                f7Param.setViewId(viewId);
                f7Param.setFloat(true);
                f7Param.getCustomParams().put("memberdisplay", displayEnum.getNumber());
                f7Param.getCustomParams().put("isRelationList", true);
                NewF7Utils.openF8Float(getView(), f7Param, new CloseCallBack(this, "spreadF7Click_rela"));
            } else {
                //关联字段
                showFormFieldFloatSetting(areaSetting, isRow, row, col);
            }
        } else {
            // Other cases resolve the cell to a dimension, a field and the number cached for the
            // callback. Dimension cells open the member F7, whose callback id encodes row or
            // column. Other cells in relation areas open the field setting form.
            Tuple<String, String, String> dimFieldNums = TemplateProcessHelper.getDimFieldNumberOnRowCol(areaSetting, row, col, isRow);
            String dimNum = dimFieldNums.p1;
            String fieldNum = dimFieldNums.p2;
            String dimOrFieldNum = dimFieldNums.p3;//维度 or 字段
            if (StringUtils.isNotEmpty(dimNum)) {
                cacheSpreadF7SelectDimNumber(dimOrFieldNum);
                String cellF7 = isRow ? "rowCellF7" : isCol ? "colCellF7" : "";
                IHeaderObject ho = TemplateProcessHelper.getCellMember(areaSetting, isRow, row, col);
                MemberF7Parameter f7Param = spreadF7ClickForDimension(areaSetting, dimNum, fieldNum, ho);
                f7Param.getCustomParams().put("isrow", isRow);
                // Valid float start positions and the current offset let the F7 offer the float
                // option; checkflowmsg carries the helper's check of whether a float may be set.
                f7Param.getCustomParams().put("floatstartpos_list", SerializationUtils.serializeToBase64(TemplateProcessHelper.getValidFloatStartRowOrCols(areaSetting, isRow)));
                f7Param.getCustomParams().put("floatstartpos_value", TemplateProcessHelper.getFloatOffset(areaSetting, isRow, row, col) + "");
                if(ho != null && ho.getScopeInfo() != null && ho.getScopeInfo().getRowColDimensionEntry() != null){
                    f7Param.getCustomParams().put("memberdisplay", ho.getScopeInfo().getRowColDimensionEntry().getMemberDisplay().getNumber());
                }
                f7Param.getCustomParams().put("checkflowmsg", TemplateProcessHelper.checkCanSetFloat(isRow, areaSetting, getSheetManager().getAreaRanges()));
                //附加关联树过滤条件
                if (areaSetting.isRelation()) {
                    IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col, isRow);
                    if (hi != null) {
                        SpreadMemberHelper.addRelationDimFilter(getRelaFieldMap().get(hi.getNumber()), f7Param);
                    }
                }
                NewF7Utils.openF8Float(getView(), f7Param, new CloseCallBack(this, cellF7));
            } else if (ri != null) {
                //关联字段
                showFormFieldFloatSetting(areaSetting, isRow, row, col);
            }
        }
    }
    // 获取浮动区域处理器
    private FloatAreaHandler getFloatAreaHandler(boolean isRow, boolean isDealRedPoint) {
        return getFloatAreaHandler(getMultiAreaSetting(), isRow, isDealRedPoint, true);
    }

    private FloatAreaHandler getFloatAreaHandler(IDataAreaSetting dsa, boolean isRow, boolean isDealRedPoint,
                                                 boolean isNeedDrawRC) {
        FloatAreaHandler floatAreaHandler =
                new FloatAreaHandler(getClientViewProxy(), getModelId(), dsa, isRow, isDealRedPoint,isNeedDrawRC);
        return floatAreaHandler;
    }

    /**
     * 对当前区域生成浮动区域并缓存
     *
     * @param isRow true为行首浮动设置，false为列首浮动设置
     * @param isDealRedPoint true为处理吸附、小红点，false为不处理
     */
    private void autoGenerateFloatArea(boolean isRow, boolean isDealRedPoint) {
        // Generates, styles and caches floats of the edited area on one side, drawing its header
        // rows and columns.
        autoGenerateFloatArea(getMultiAreaSetting(), isRow, isDealRedPoint, true, true, true);
    }

    /**
     * 读取所有区域设置的浮动范围，生成浮动区域，并绘制样式
     */
    private void autoGenerateFloatArea() {
        // Regenerates floats for every area in both directions without red-point handling. Only
        // the edited area, and only in editing views, draws its header rows and columns; the sheet
        // manager is cached once at the end.
        if (!getSheetManager().hasAreaRange())
            return;
        // 当前活动的区域，只能有一个
        String areaId = null;
        if (isEditDataArea()) {
            areaId = getActiveDataArea();
        }
        // 先绘制所有区域的样式
        for (IDataAreaSetting m : sm.getAreaRanges()) {
            //仅活动区域绘制维度行列
            boolean isNeedDrawRC = StringUtils.equals(m.getAreaRange(), areaId);
            autoGenerateFloatArea(m, true, false, true, false, isNeedDrawRC);
            autoGenerateFloatArea(m, false, false, true, false, isNeedDrawRC);
        }
        cacheSheetManager();
    }

    /**
     * 自动生成浮动区域
     *
     * @param isRow true为行首浮动设置，false为列首浮动设置
     * @param isDealRedPoint true为处理吸附、小红点，false为不处理
     */
    private void autoGenerateFloatArea(IDataAreaSetting dsa, boolean isRow, boolean isDealRedPoint, boolean isGenerate, boolean isCache,
                                       boolean isNeedDrawRC){
        // List-mode and missing areas are skipped. The steps run in order: optional red-point
        // reset, optional generation, style drawing, optional caching.
        if(dsa == null || dsa.isRelationListMode()){
            return;
        }
        FloatAreaHandler floatAreaHandler = getFloatAreaHandler(dsa, isRow, isDealRedPoint, isNeedDrawRC);
        if(isDealRedPoint){
            floatAreaHandler.drawRedPoint(false);
        }
        if(isGenerate){
            floatAreaHandler.generateFloat();
        }
        floatAreaHandler.drawStyle();
        if(isCache){
            cacheSheetManager();
        }
    }

    /**
     * 重绘浮动区域样式，不重新生成浮动区域
     * @param isRow
     * @param isDealRedPoint
     */
    private void reDrawFloatArea(boolean isRow, boolean isDealRedPoint){
        // Reuses the existing floats: no generation and no caching.
        autoGenerateFloatArea(getMultiAreaSetting(), isRow, isDealRedPoint, false, false, true);
    }

    private IRowColDimensionEntry selectedMems2RowColDimensionEntry(List<EpbsSelectedMember> members) {
        // Takes the dimension and view from the first member; an empty list gives an empty entry.
        IRowColDimensionEntry pageDimensionEntry = new DefaultRowColDimensionEntry();
        if (CollectionUtils.isNotEmpty(members)) {
            Long modelId = getModelId();
            EpbsSelectedMember firstMem = members.get(0);
            DimensionBean dimBean = (DimensionBean) (Object) getModelCache().getDimensionById(firstMem.getDimId());
            pageDimensionEntry.setDimension(new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber()));
            pageDimensionEntry.setViewId(firstMem.getViewId());
            pageDimensionEntry.setViewNumber(firstMem.getViewNumber());
            members.forEach(m -> pageDimensionEntry.addOneMember(SpreadMemberHelper.getIDimensionMember(modelId, dimBean.getNumber(), m)));
        }
        return pageDimensionEntry;
    }
	
	/**
	 * 打开浮动设置页面
	 * @param areaSetting
	 * @param isRow
	 * @param row
	 * @param col
	 */
	protected void showFormFieldFloatSetting(IDataAreaSetting areaSetting, boolean isRow, int row, int col) {
		// Opens the field float setting form for a relation area header cell; only metric headers
		// and non-property relation fields qualify. In list mode the result returns to
		// spreadF7ClickCallBack_Rela, otherwise to handleFieldSettingReturnValue under
		// rowCellField or colCellField.
		if(areaSetting == null  || areaSetting.getRelationAreaInfo() == null) {
			return;
		}
		RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
		boolean isListMode = areaSetting.isRelationListMode();
		IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col,isRow);
		boolean isMetric = "Metric".equals(hi.getType());
		BizModelFieldBean fb = isMetric ? null :(hi.isProperty() ? null : getRelaFieldMap().get(hi.getNumber()));
		boolean isEnum = fb!=null && fb.getDataType() == BizModelErDataTypeEnum.ENUMTP;
		
		if(!isMetric && fb == null) {//只有实体属性和度量允许设置
			return;
		}
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("emr_fieldfloatsetting");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("KEY_BIZMODEL_ID", getBizModelId(null));

		formShowParameter.setCustomParam("ismetric", isMetric);
		formShowParameter.setCustomParam("islistmode", isListMode);
		formShowParameter.setCustomParam("isrow", isRow);
		formShowParameter.setCustomParam("fieldscopes", SerializationUtils.serializeToBase64(ri.getFieldScopes()));

		formShowParameter.setCustomParam("fieldbeannumber", fb == null ? null : fb.getNumber());
		if(isMetric) {//度量设置
			formShowParameter.setCaption(ResManager.loadKDString("度量设置","AbstractTemplateProcessPlugin_50","epm-emr-formplugin",new Object[0]));
			formShowParameter.setCustomParam("metricfields", SerializationUtils.toJsonString(ri.getMetrics()));
		}else if(fb!=null) {//字段值设置
			formShowParameter.setCaption(ResManager.loadKDString("%s字段设置","AbstractTemplateProcessPlugin_51","epm-emr-formplugin",new Object[] {fb.getNameString()}));
		}
		
		if(isListMode && fb != null) {//列表模式，设置列表字段
			IScopeInfo scopeInfo = ri.getFieldScopes().get(fb.getNumber());
			if (scopeInfo != null) {
				formShowParameter.setCustomParam("scopeinfo", SerializationUtils.serializeToBase64(scopeInfo));
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, "spreadF7Click_rela");
			formShowParameter.setCloseCallBack(closeCallBack);
		}else {
			formShowParameter.setCustomParam("floatstartpos_list",SerializationUtils.serializeToBase64(TemplateProcessHelper.getValidFloatStartRowOrCols(areaSetting,isRow)));
			formShowParameter.setCustomParam("floatstartpos_value",TemplateProcessHelper.getFloatOffset(areaSetting,isRow,row,col)+"");
			formShowParameter.setCustomParam("checkflowmsg", TemplateProcessHelper.checkCanSetFloat(isRow,areaSetting,getSheetManager().getAreaRanges()));
			IHeaderObject ho = TemplateProcessHelper.getCellMember(areaSetting, isRow, row,col);
			if(ho!=null) {
				// For metric cells the current metric number is passed so the form can preselect
				// it.
				if(isMetric && StringUtils.isNotEmpty(ho.getNumber())) {//回传当前度量编码
					formShowParameter.setCustomParam("fieldbeannumber", ho.getNumber());//传递度量编码提供默认选择
				}
				if(ho.getScopeInfo()!=null) {
					formShowParameter.setCustomParam("scopeinfo", SerializationUtils.serializeToBase64(ho.getScopeInfo()));
				}
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, isRow?"rowCellField":"colCellField");
			formShowParameter.setCloseCallBack(closeCallBack);
		}
		
		// source_op tells the form which setting it edits: a metric scope, a list field scope or a
		// float.
		formShowParameter.setCustomParam("source_op", isMetric ? "metricscope":(isListMode ? "listfieldscope":"setfloat"));
		
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}
	
	
	
	/**
	 * 维度、字段成员选择器参数。
	 *
	 * @param dsa 数据区域设置
	 * @param dimNumber 选择的维度编码
	 */
	protected MemberF7Parameter spreadF7ClickForDimension(final IDataAreaSetting dsa, final String dimNumber, final String fieldNumber, IHeaderObject ho) {
		//构造基础参数，维度成员多选
		MemberF7Parameter f7Param = getTemplateMemberService().getMemberF7Parameter(dimNumber, fieldNumber, getBizModelId(null));
		// Base parameters come from the member service for the dimension and field; the F7 is then
		// multi-select with views, permission checks and all data returned. Existing cell content
		// is preselected: float scopes their members, a fixed member its id, and a variable the
		// Cur variable with its offset.
		f7Param.setMultiSelect(true);
		f7Param.setShowCustomProperty(true);
		f7Param.setShowTextAndTimeProp(true);
		f7Param.setEnableView(true);
		f7Param.setClearSelectWhenChangeView(false);
		f7Param.setReturnAllData(true);
		f7Param.setVerifyPermission(true);

		f7Param.setShowVar(TemplateProcessHelper.canSetVar(getModelId(), dsa,
				StringUtils.isNotEmpty(fieldNumber) ? fieldNumber : dimNumber));

		if (ho != null) {
			if (ho.getScopeInfo() != null) {

                f7Param.setFloat(ho.getScopeInfo().isFloat());

                if (ho.getScopeInfo().getRowColDimensionEntry() != null) {
                    final List<IDimensionMember> members = ho.getScopeInfo().getRowColDimensionEntry().getMembers();
                    if (CollectionUtils.isNotEmpty(members)) {
                        f7Param.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(getModelId(), dimNumber, ho.getViewNumber(), members));
                    }
                }
			} else {
				if (StringUtils.isNotEmpty(ho.getNumber())) {
					if (QuoteTypeEnum.MEMBER.getValue().equals(ho.getType())) {
						final MemberBean mb = EpbsThreadCache.findMemberBeanByNum(getModelId(), dimNumber, ho.getViewNumber(), ho.getNumber());
						if (mb != null) {
							f7Param.setSelectId(mb.getId());
						}
					} else if (QuoteTypeEnum.VAR.getValue().equals(ho.getType())) {
						final SelectedData selectedData = new SelectedData(getModelCache().getDimension(dimNumber).getId(), F7VarEnum.Cur.getId());
						selectedData.setOffset(ho.getOffset());
						f7Param.addSelectedMember(selectedData);
					}
				}
			}
		}

		return f7Param;
	}
	
	/**
	 * 设置数据区域单元格维度和成员 
	 * @param isRow
	 * @param r
	 * @param c
	 * @param ho
	 * @return
	 */
	public boolean setCellMember(boolean isRow,Integer r, Integer c,IHeaderObject ho) {
		// Stores a header object at a cell. The header index is the column in the row spread or
		// the row in the column spread, and the object index is the position inside the area;
		// out-of-range indexes return false. List mode caches at once. Otherwise a float scope's
		// offset is copied to other headers' objects at the same position. Example: offset 2 on
		// row header 0 also sets offset 2 on row header 1's object there.
		IDataAreaSetting dataAreaSetting = getMultiAreaSetting();
		CellArea cellArea = new CellArea(dataAreaSetting.getAreaRange());//获取区域范围
		List<IHeaderInfo> headerInfos = isRow ? dataAreaSetting.getRowHeaders():dataAreaSetting.getColHeaders();
		int headerIndex = isRow ? c : r; 
		int areaRowColIndex = isRow ? (r - cellArea.getR()) : (c - cellArea.getC());

		if(headerIndex < 0 || areaRowColIndex < 0 || headerIndex >= headerInfos.size()) {
			return false;
		}

		headerInfos.get(headerIndex).getHeaderObjects().set(areaRowColIndex, ho);
		
		if(dataAreaSetting.isRelationListMode()) {//列表模式，重新缓存区域
			cacheSheetManager();
		}else if(ho!=null && ho.getScopeInfo() != null) {//如果存在浮动，则处理其中一行或一列的浮动，其他复制同样处理
			int floatOffset = ho.getScopeInfo().getFloat_offset();//浮动偏移
			if(floatOffset >= 0) {
				for(int i = 0; i < headerInfos.size(); i++) {
					if(i != headerIndex) {
						IHeaderObject obj = (IHeaderObject) headerInfos.get(i).getHeaderObjects().get(areaRowColIndex);
						if(obj!=null && obj.getScopeInfo()!= null) {
							obj.getScopeInfo().setFloat_offset(floatOffset);
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * 报表F7控件 数据加载
	 * 
	 * @param args
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Loads lookup data for typed input in the row or column spread, filtered like the member
		// F7. Relation editing and other sources are ignored.
		if (isEditRelation()) {
			return;
		}
		SpreadSelector selector = this.getSpreadSelector();
		boolean isRow = getRowSpreadKey().equals(selector.getSource());
		boolean isCol = getColSpreadKey().equals(selector.getSource());
		if (!(isRow || isCol)) {
			return;
		}
		int r = selector.getStartRow();
		int c = selector.getStartCol();
		IDataAreaSetting multiAreaSetting = this.getMultiAreaSetting();
		if (multiAreaSetting != null) {
			Tuple<String, String, String> dimFieldNums = TemplateProcessHelper
					.getDimFieldNumberOnRowCol(multiAreaSetting, r, c, isRow);
			String dimNum = dimFieldNums.p1;
			String fieldNum = dimFieldNums.p2;
			IDimension dimension = this.getDimByNumber(dimNum);
			if (dimension != null) {
				MemberF7Parameter f7Param = getTemplateMemberService().getMemberF7Parameter(dimNum, fieldNum,
						getBizModelId(null));
				if(isRelation()) {
					IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(multiAreaSetting, r, c, isRow);
					SpreadMemberHelper.addRelationDimFilter(getRelaFieldMap().get(hi.getNumber()), f7Param);
				}
				SpreadMemberHelper.spreadF7lookUpData(getClientViewProxy(), selector.getSource(), args,
						dimension.getMemberModel(), f7Param.listFilter().toFilter());
			}
		}
	}

	
	/**
	 * 设置维度成员到模型、数据区域和spread
	 *
	 * @param arg
	 *            维度成员
	 * 
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// Applies a lookup pick. In relation editing, an emptied value clears the column's field
		// scope. Otherwise the member with the picked id is written as a fixed member, or the cell
		// is cleared when the id is 0 or both name and number are empty, and floats are
		// regenerated.
		final SpreadSelector selector = getSpreadSelector();
		boolean isRow = getRowSpreadKey().equals(selector.getSource());
		boolean isCol = getColSpreadKey().equals(selector.getSource());
		if(!(isRow || isCol)) {
			return;
		}
		
		// 获取数据区域
		final IDataAreaSetting multiAreaSetting = this.getMultiAreaSetting();
		// 当前选择的单元格不在数据区域范围内的话,直接忽略
		if (multiAreaSetting == null) {
			return;
		}
		// 编辑关系，清空关系设置
		if (isEditRelation()) {//编辑关系，修改当前列设置的字段
			if (StringUtils.isEmpty(arg.getNumber()) || StringUtils.isEmpty(arg.getName())) {
				clearScopeSetting(multiAreaSetting, arg.getC());
				getColSpreadContainer().updateCellValue2(Lists.newArrayList(new Cell(arg.getR(), arg.getC(), null)));//顺带把单元格内容清空
			}
			return;
		}
		// 先获取维度
		Tuple<String, String, String> dimFieldNums = TemplateProcessHelper.getDimFieldNumberOnRowCol(multiAreaSetting,
				arg.getR(), arg.getC(), isRow);
		String dimNum = dimFieldNums.p1;
		String fieldNum = dimFieldNums.p2;
		String dimOrFieldNum = dimFieldNums.p3;
		if(StringUtils.isEmpty(dimNum)) {
			return;
		}
		
		cacheSpreadF7SelectDimNumber(dimOrFieldNum);
		
		if (arg.getId()!=0L && (!StringUtils.isEmpty(arg.getName())|| !StringUtils.isEmpty(arg.getNumber()))) {
			final IDimensionMember dimMem = getTemplateMemberService().getDimMember(dimNum,null, arg.getId());
			updateTemplateModel_fix(arg.getR(), arg.getC(), Lists.newArrayList(dimMem), isRow);
		} else {
			updateTemplateModel_fix(arg.getR(), arg.getC(), null, isRow);
		}
		cacheTemplateModel();
		setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(arg.getName()), isRow);
		autoGenerateFloatArea(isRow,true);
	}
	
	/**
	 * 获取spread选择的维度编码
	 *
	 * @return
	 */
	public String getSpreadF7SelectDimNumber() {
		return getPageCache().get("spreadF7ClickDimNumber");
	}

	/**
	 * 缓存spread选择的维度编码
	 *
	 * @param dimNumber 选择的维度编码
	 */
	public void cacheSpreadF7SelectDimNumber(String dimNumber) {
		getPageCache().put("spreadF7ClickDimNumber", dimNumber);
	}

	
	/**
	 * 根据报表类型控制相关区域的spread格网和工具栏按钮隐藏或显示
	 * @param type
	 */
	public void controlSpreadAndBtn(String type, boolean isHide) {
		// Enables or disables the toolbar items of the given type together with the spread menus.
		getView().setEnable(!isHide, getToolBarItems(type));
		SpreadClientInvoker.invokeSpreadMenuItems(getClientViewProxy(), this.getSpreadKey(), isHide);
	}
	
	protected void openTemplatePage() {
		// Opens base-info editing with a copy of the base info; bizDomainId is cached here and
		// dropped again by updateTemplateBaseInfo.
		String caption = ResManager.loadKDString("报表模板","AbstractTemplateProcessPlugin_14","epm-emr-formplugin",new Object[0]);
		openTemplateBaseInfoPage("btn_baseinfo",caption,OperationStatus.EDIT, getModelId(), (formShowParameter) -> {
			formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO", TemplateInfo.toByteSerialized(getTemplateBaseInfo().cloneBaseInfo()));
			formShowParameter.setCustomParam("hasAreaSettings", hasAreaSettings());
		});
		getPageCache().put("bizDomainId", getBizDomainId()+"");
	}

	// 显示浮动设置
	protected void showFormFloatSetting() {
		// Opens the float display with all areas and the first selected area; it has no close
		// callback.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(getFloatettingShowForm());

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("arearanges", SerializationUtils.serializeToBase64(getSheetManager().getAreaRanges()));
		List<IDataAreaSetting> bySelect = getMultiAreaSettingsBySelect();
		// 取选中的第一个
		if (CollectionUtils.isNotEmpty(bySelect)) {
			formShowParameter.setCustomParam("areaSetting", bySelect.get(0).getAreaRange());
		}

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}
	
	/**
	 * 打开浮动排序设置页面
	 */
	protected void showFormSortSetting() {
		// Opens float sorting for the selection; the result returns to sortSettingCallBack.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(getFloatSortSettingForm());

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("arearanges", SerializationUtils.serializeToBase64(getSheetManager().getAreaRanges()));
		List<IDataAreaSetting> bySelect = getMultiAreaSettingsBySelect();
		// 取选中的第一个
		if (CollectionUtils.isNotEmpty(bySelect)) {
			formShowParameter.setCustomParam("areaSetting", bySelect.get(0).getAreaRange());
		}
		formShowParameter.setCustomParam("selector", getSpreadSelector(getSpreadKey()).getStartPosition());

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this,"btn_sortsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);      
	}
	
	/**
	 * 打开浮动参数设置页面
	 */
	protected void showFormFloatParameterSetting() {

		// Needs a selected area with a row or column float; the form then receives every floating
		// area of the sheet, not only the selected ones.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(getFloatParameterSettingForm());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// 全部区域范围列表
		List<IDataAreaSetting> dataAreaSettingList = getSheetManager().getAreaRanges();
		// 与当前选中区域相交的区域范围
		List<IDataAreaSetting> selDsaList = TemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), dataAreaSettingList);
		// 行或列有浮动的区域
		if (CollectionUtils.isNotEmpty(selDsaList)) {
			selDsaList = selDsaList.stream().filter((e) -> e.hasFloat(Boolean.TRUE) || e.hasFloat(Boolean.FALSE)).collect(Collectors.toList());
		}
		if (CollectionUtils.isNotEmpty(selDsaList)) {
			// 取选中的第一个
			formShowParameter.setCustomParam("areaSetting", selDsaList.get(0).getAreaRange());
			// 浮动参数设置，需要使用全部有浮动的区域
			selDsaList = dataAreaSettingList.stream().filter((e) -> e.hasFloat(Boolean.TRUE) || e.hasFloat(Boolean.FALSE)).collect(Collectors.toList());
			formShowParameter.setCustomParam("arearanges", toByteSerialized(selDsaList));
			formShowParameter.setCustomParam("status", "1");

			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "btn_floatparametersetting");
			formShowParameter.setCloseCallBack(closeCallBack);
			getView().showForm(formShowParameter);

		} else {
			getView().showTipNotification(ResManager.loadKDString("选中区域未设置浮动，不能设置浮动参数。","AbstractTemplateProcessPlugin_2","epm-emr-formplugin",new Object[0]));
		}
		
	}

	/**
	 * Form ids subclasses may replace; the common-page form below is null in this class.
	 */
	protected String getFloatSortSettingForm() {
		return "epbs_floatsort_base";
	}
	
	protected String getFloatParameterSettingForm() {
		return "emr_float_param";
	}

	protected String getFloatettingShowForm() {
		return "emr_floatsetting_show";
	}

	protected String getCommonPageDimsForm() {
		return null;
	}
	
	/**
	 * Only the spreadf7 basedata field is routed, to beforeF7SelectForSpread.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (evt.getSource() instanceof BasedataEdit) {
			if ("spreadf7".equals(((BasedataEdit) evt.getSource()).getKey())) {
				this.beforeF7SelectForSpread(evt);
			}
		} 
	}

	/**
	 * 暂空，子类扩展 spread上的F7弹窗执行前的处理（比如F7过滤）
	 * 
	 * @param evt
	 */
	protected void beforeF7SelectForSpread(BeforeF7SelectEvent evt) {

	}
	
	/**
	 * 暂空，子类扩展 区域切换量选择器执行前的处理（比如F7过滤）
	 * @param evt
	 */
	protected void beforeF7SelectForAreaView(BeforeF7SelectEvent evt) {

	}

	/**
	 * 区域切换器（维度成员选择器）选择后事件处理，缓存所选视图。
	 *
	 * @param e 事件对象
	 */
	public void afterF7Select(final AfterF7SelectEvent e) {
		// Remembers, per dimension number, the view chosen in a panel member F7 under
		// areaPVDimViews. The spread F7, missing views and unknown dimensions are not recorded.
		final String key = ((BasedataEdit) e.getSource()).getKey();
		final String dimNumber = getCurrentDimNumber(key);
		final Long viewId = getMemberF7ViewId(key);
		if(!"spreadf7".equals(key) && IDUtils.isNotNull(viewId) && StringUtils.isNotEmpty(dimNumber)) {
			// 选择后将视角缓存下来
			Map<String,Long> areaPVDimViews = null;
			String areaPVDimViewsStr = getPageCache().get("areaPVDimViews");
			if(StringUtils.isNotEmpty(areaPVDimViewsStr)) {
				areaPVDimViews = SerializationUtils.fromJsonString(areaPVDimViewsStr, Map.class);
			}else {
				areaPVDimViews = new HashMap<String, Long>(16);
			}
			areaPVDimViews.put(dimNumber, viewId);
			getPageCache().put("areaPVDimViews", SerializationUtils.toJsonString(areaPVDimViews));
		}
	}
	
	/**
	 * The form parameter wins; the page cache is the fallback.
	 */
	@Override
	public long getModelId() {
		Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if(IDUtils.isNull(modelId)) {
			modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		}
		return modelId;
	}
	
	@Override
	public AbstractFormPlugin getPlugin() {
		return super.getPlugin();
	}

	@Override
	public String getEpbsTemplateEntity() {
		return this.getTemplateBaseInfo().getDataEntityNumber();
	}

	@Override
	public String getEpbsTemplateProcess() {
		return this.getView().getFormShowParameter().getFormId();
	}

	@Override
	public String getEpbsDimSetting() {
		return (String) getFormCustomParam("KEY_TEMPLATE_DIMSETTING");
	}

	@Override
	public String getEpbsFloatSetting() {
		return (String) getFormCustomParam("KEY_TEMPLATE_FLOATSETTING");
	}
	
	/**
	 * 是否存在格网区域设置
	 *
	 * @return 是否存在
	 */
	public boolean hasAreaSettings() {	
		return getSheetManager().hasAreaRange();
	}

    /**
     * Null when no template model is loaded.
     */
    public TemplateTypeEnum getTemplateType() {

        templateModel = getTemplateModel();

        if (templateModel != null) {

            return templateModel.getTemplateType();

        }

        return null;

    }

    /**
     * Only asks the client for the spread JSON; saving continues in saveSpreadJson.
     */
    protected void save() {

        getSpreadContainer().getSpreadJson("saveSpreadJson");

    }

    /**
     * Areas are sorted, FloatLogicHelper adjusts the float ranges, spread cells are copied into
     * the sheet manager, and both caches are refreshed; validation then decides whether to write.
     * Save metrics are reported even when validation fails.
     */
    public void saveSpreadJson(String spreadserial) {
        long start = System.currentTimeMillis();
        // 先排序区域
        TemplateAreaManagerHelper.sortAreaSettings(getSheetManager());
        FloatLogicHelper.fixOriginalRange(getSheetManager(), false);
        SpreadJsonHelper.syncSpreadCellToSm(spreadserial, getSheetManager(), getActiveSheet().getSheetName());
        cacheSheetManager();
        getTemplateModel().setSheetManager(getSheetManager());
        cacheTemplateModel();

        boolean isSave = beforeSaveMultiSheetTemplateModel(spreadserial);

        if (isSave) {

            //保存到引用实体和日志
            saveMultiSheetTemplateModel();

            afterSaveMultiSheetTemplateModel();

            getView().showSuccessNotification(ResManager.loadKDString("模板保存成功。", "AbstractTemplateProcessPlugin_27", "epm-emr-formplugin"));

        }
        T baseInfo = (T) getTemplateModel().getTemplateBaseInfo();
        if( null != baseInfo ){
            EmrBizMetricsServiceHelper.bizMetrics( BizMetricsEnum.EMR_TEMPLATE_SAVE,
                    MetricsLabelBuilder.create()
                            .modelId(baseInfo.getModelId())
                            .domainId(baseInfo.getBusinessDomain())
                            .addLabel( "templateId",baseInfo.getId() )
                            .addLabel( "templateNum",baseInfo.getNumber() ),
                    System.currentTimeMillis() - start );
        }
    }

    /**
     * Collects problems across all areas and shows one message per kind. The template data and
     * spread JSON are set on the base info even when the result is false.
     */
    protected boolean beforeSaveMultiSheetTemplateModel(String spreadserial) {
        String msg = "";
        T templateBaseInfo = getTemplateBaseInfo();

        sm = getSheetManager();
        Set<String> areas_invalidAVP = new HashSet<>(16);
        Set<Tuple<Long, String, String>> invalidBizModels = new HashSet<>(16);
        Set<Tuple<Long, String, String>> invalidDimension = new HashSet<>(16);
        boolean isValid = true;
        if(IDUtils.isNull(templateBaseInfo.getBusinessDomain())){
            getView().showErrorNotification(ResManager.loadKDString("业务模型不存在，请重新选择后再保存。"
                    ,"AbstractTemplateProcessPlugin_48","epm-emr-formplugin"));
            isValid = false;
        }
        for (IDataAreaSetting areaSetting : sm.getAreaRanges()) {
            // Non-relation areas need a member for every area view point.
            if (areaSetting.getAreaViewpointmembentry().stream().anyMatch(e -> e.getMember() == null)
                    && !areaSetting.isRelation()) {
                areas_invalidAVP.add(areaSetting.getAreaRange());
                isValid = false;
            }
            if (areaSetting.isRelationListMode()) {
                BizModelBean rm = this.getRelationModel(areaSetting.getRelationAreaInfo().getRelationModel());
                if (!rm.isEnable()) {
                    invalidBizModels.add(Tuple.create(rm.getId(), rm.getNumber(), rm.getNameString()));
                    isValid = false;
                }
            }
            Long bizModelId = getBizModelId(areaSetting);
            if (IDUtils.isNotNull(bizModelId)) {
                BizModelBean bmb = getTemplateMemberService().getBizModel(bizModelId);
                Set<String> allFields = bmb.getBizModelDimCollection().stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                // Sort dimensions by field or dimension that the business model no longer has are
                // removed before saving.
                for (IFloatInfo fi : areaSetting.getRowColFloatInfos()) {
                    if (fi != null && CollectionUtils.isNotEmpty(fi.getSortDimInfos())) {
                        fi.getSortDimInfos().removeIf(sdi -> (SortTypeEnum.FIELD == sdi.getSortType() || SortTypeEnum.DIMENSION == sdi.getSortType())
                                && !allFields.contains(sdi.getOrderBy()));
                    }
                }

                if (areaSetting.isRelation()) {
                    areaSetting.getRelationAreaInfo().setStoreByMDD(bmb.isMultiModel());
                }
                if (!bmb.isEnable()) {
                    invalidBizModels.add(Tuple.create(bmb.getId(), bmb.getNumber(), bmb.getNameString()));
                    isValid = false;
                } else {
                    // Structural checks run only while nothing before them has failed.
                    if (!areaSetting.isRelation() && isValid) {
                        boolean areEqual = regexAgreeBizModeDim(areaSetting, bmb);
                        if (!areEqual) {
                            invalidDimension.add(Tuple.create(bmb.getId(), bmb.getNumber(), bmb.getNameString()));
                            isValid = false;
                        }
                    }
                    if (areaSetting.isRelation() && isValid) {
                        BizModelBean rm = getTemplateMemberService().getRelationModel(areaSetting.getRelationAreaInfo().getRelationModel());
                        List<String> enableColFields = RelationModelBeanProvider.getEnableFieldNums(rm);
                        Map<String, BizModelFieldBean> fieldBeanMap = getFieldBeanMap(rm);
                        boolean areEqual = regexAgreeRelationDim(areaSetting, enableColFields, fieldBeanMap);
                        if (!areEqual) {
                            invalidDimension.add(Tuple.create(rm.getId(), rm.getNumber(), rm.getNameString()));
                            isValid = false;
                        }
                    }
                }
                if (isValid) {
                    // Area view values are checked against the model, with edit-usage areas
                    // flagged as such.
                    String avCheckMsg = TemplateProcessHelper.checkAreaViewValue(new ArrayList(areaSetting.getAreaViewpointmembentry()), bmb, DataAreaUsageEnum.EDIT == areaSetting.getUsage());
                    if(StringUtils.isNotEmpty(avCheckMsg)) {
                        getView().showErrorNotification(avCheckMsg);
                        isValid = false;
                    }
                }
            }
        }
        if (!areas_invalidAVP.isEmpty()) {
            msg = ResManager.loadKDString("数据区域%s中未设置区域隐藏维成员，请设置完整后再保存。", "AbstractTemplateProcessPlugin_28",
                    "epm-emr-formplugin", areas_invalidAVP);
            getView().showErrorNotification(msg);
        }
        if (!invalidBizModels.isEmpty()) {
            msg = ResManager.loadKDString("业务模型必须为“启用”状态，对应的报表模板才能保存。业务模型%s状态为禁用，请先启用。", "AbstractTemplateProcessPlugin_30",
                    "epm-emr-formplugin", invalidBizModels.stream().map(e -> e.p3).collect(Collectors.toSet()));
            getView().showErrorNotification(msg);
        }
        if (!invalidDimension.isEmpty()) {
            msg = ResManager.loadKDString("当前模板内业务模型%s的字段在与模型管理中不一致，不允许保存。", "AbstractTemplateProcessPlugin_55", "epm-emr-formplugin", invalidDimension.stream().map(e -> e.p3).collect(Collectors.toSet()));
            getView().showErrorNotification(msg);
        }
        // The template catalog must still exist.
        boolean catalogExist = QueryServiceHelper.exists((String) getFormCustomParam("KEY_TEMPLATE_CATALOG_ENTITY"), templateBaseInfo.getTemplatecatalogId());
        if (!catalogExist) {
            msg = ResManager.loadKDString("模板分类不存在，请重新选择后再保存。", "AbstractTemplateProcessPlugin_31", "epm-emr-formplugin");
            getView().showErrorNotification(msg);
            isValid = false;
        }

        String data = TemplateModelJSONUtil.toJsonSheetManager(sm);
        templateBaseInfo.addSingleTemplateSheet((String) getMultiSheetTemplateModel().getSheetNames().get(0));
        templateBaseInfo.setData(data);
        templateBaseInfo.setSpreadJson(spreadserial);
        // The show type is derived from the areas at save time.
        templateBaseInfo.setTemplatetype(getTemplateShowType(sm));
        getMultiSheetTemplateModel().setTemplateBaseInfo(templateBaseInfo);
        return isValid;
    }

    private boolean regexAgreeBizModeDim(IDataAreaSetting areaSetting, BizModelBean bmb) {

        // Compares the model's dimension ids with those used by the area's view points, page
        // entries and row/column dimensions. When they are equal, each used number must also exist
        // in the cube.
        String cube = bmb.getCube();
        Set<Long> dimensions = bmb.getDimensions(true);
        Set<Long> dimSet = new HashSet<>(16);
        List<String> dimNumberList = new ArrayList<>(16);
        setDimensionListByEntry(dimSet, dimNumberList, areaSetting.getAreaViewpointmembentry());
        setDimensionListByPointEntry(dimSet, dimNumberList, areaSetting.getPagemembentry());
        setDimensionList(dimSet, dimNumberList, areaSetting.getRowColDims());
        boolean areEqual = CollectionUtils.isEqualCollection(dimensions, dimSet);
        if (areEqual) {
            for (int i = 0; i < dimNumberList.size(); i++) {
                String dimensionNum = dimNumberList.get(i);
                if (!OlapServiceHelper.isExistDimension(cube, this.getModelId(), dimensionNum)) {
                    return false;
                }
            }
        }
        return areEqual;
    }

    private void setDimensionListByPointEntry(Set<Long> dimSet, List<String> dimNumberList, List<IPageDimensionEntry> pagemembentry) {
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            pagemembentry.stream().forEach(c -> {
                IDimension dimension = c.getDimension();
                addDimSet(dimSet, dimNumberList, dimension);
            });
        }
    }

    private void setDimensionListByEntry(Set<Long> dimSet, List<String> dimNumberList, List<IViewPointDimensionEntry> areaViewpointmembentry) {
        if (CollectionUtils.isNotEmpty(areaViewpointmembentry)) {
            areaViewpointmembentry.stream().forEach(c -> {
                IDimension dimension = c.getDimension();
                addDimSet(dimSet, dimNumberList, dimension);
            });
        }
    }

    /**
     * The number is recorded even when the dimension no longer resolves, so the cube check still
     * sees it.
     */
    private void addDimSet(Set<Long> dimSet, List<String> dimNumberList, IDimension dimension) {
        if (dimension != null) {
            dimNumberList.add(dimension.getNumber());
            dimension = getDimByNumber(dimension.getNumber());
            if (dimension != null) {
                dimSet.add(dimension.getId());
            }
        }
    }

    private void setDimensionList(Set<Long> dimSet, List<String> dimNumberList, List<String> pageDims) {
        if (CollectionUtils.isNotEmpty(pageDims)) {
            pageDims.forEach(dimNumber -> {
                IDimension dimension = getDimByNumber(dimNumber);
                dimNumberList.add(dimNumber);
                if (dimension != null) {
                    dimSet.add(dimension.getId());
                }
            });
        }
    }


    /**
     * 监测业务模型维度与区域行列维度的一致性
     */
    private boolean regexAgreeRelationDim(IDataAreaSetting areaSetting, List<String> colFields, Map<String, BizModelFieldBean> fieldBeanMap) {
        // Compared as sets: the area's selected fields and the enabled relation fields without
        // basic-data and From/Route fields. No enabled fields means the area is invalid.
        if (CollectionUtils.isEmpty(colFields)) {
            return false;
        }
        List<String> newColFields = new ArrayList<>(colFields.size());
        newColFields = filterBaseData(colFields, fieldBeanMap, newColFields);

        return CollectionUtils.isEqualCollection(new HashSet<>(areaSetting.getSelectFields(false)), new HashSet<>(newColFields)) ;
    }

    /**
     * Example: fields a, b, c with b basic data keep [a, c]; fields missing from the map are kept,
     * and without a map the input list is returned as is.
     */
    private static List<String> filterBaseData(List<String> colFields, Map<String, BizModelFieldBean> fieldBeanMap, List<String> newColFields) {
        if(MapUtils.isNotEmpty(fieldBeanMap)){
            for (int i = 0; i < colFields.size(); i++) {
                String number = colFields.get(i);
                BizModelFieldBean fieldBean = fieldBeanMap.getOrDefault(number, null);
                if(fieldBean != null) {
                    if(!(RelationTypeEnum.BASICDATA == fieldBean.getRelationType() || DomainProvider.isFromRouteDims(fieldBean))){
                        newColFields.add(number);
                    }
                } else {
                    newColFields.add(number);
                }
            }
        } else {
            newColFields = colFields;
        }
        return newColFields;
    }

    /**
     * 根据输入的数据保存模版
     */
    protected void saveMultiSheetTemplateModel() {
        // Quotes are built before the transaction; the save counts as an add when no record with
        // this id exists yet.
        T templateBaseInfo = getTemplateBaseInfo();
        ISheetManager ism = getSheetManager();

        //添加实体模型的引用记录
        List<TemplateMemberQuote> quotes = getTemplateService().buildMemberQuote(getTemplateModel(), ism);

        boolean isAdd = !QueryServiceHelper.exists(templateBaseInfo.getDataEntityNumber(),
                templateBaseInfo.getId());

        //开启事物分别插入模版实体和模版成员实体记录
        try (TXHandle required = TX.required("saveTemplateModel")) {
            try {
                // Page views are reset before serializing and restored after the save, so the
                // cached sheet manager keeps them. Any failure marks the transaction for rollback
                // and rethrows as KDBizException with the cause's message.
                Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> pvs = TemplateProcessHelper.resetPageViewsBeforeSave(ism);
                templateBaseInfo.setData(TemplateModelJSONUtil.toJsonSheetManager(ism));
                getTemplateService().saveTemplate(templateBaseInfo, quotes);
                TemplateProcessHelper.restorePageViewsAfterSave(ism, pvs);
                writeSaveLog(templateBaseInfo, isAdd);
            } catch (Exception ex) {
                //事务失败
                required.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
        }

    }

    protected void afterSaveMultiSheetTemplateModel() {

        // Re-caches the saved model and enables the component button hidden at bind time.
        cacheMultiSheetTemplateModel(true);

        getView().setEnable(Boolean.TRUE, "btn_component");
    }


    /**
     * On the main spread, a click while an area is being chosen passes the range to the design
     * form, and a single-cell selection shows its row and column members in the status bar.
     */
    @Override
    public void cellClick(SpreadSelector selector) {

        super.cellClick(selector);

        if (getSpreadKey().equals(selector.getSource())) {

            String pageCache = getPageCache().get("selectArea");

            if ("true".equals(pageCache)) {

                selectArea(selector);
            }

            //单个单元格选中时状态栏显示
            if (!selector.isMultiSelectCells()) {

                setReportStatusBar();
            }
        }

    }

    protected void setReportStatusBar() {

        StatusBarModel statusBarModel = new StatusBarModel();

        CellInfo cellInfo = new CellInfo(this.getSelectorStartRow(), this.getSelectorStartCol(),
                this.getSheetManager(), new ReportContext(this.getModelId(), getBizDomainId()), false);

        statusBarModel.setCellNameStr(cellInfo.getRCDimMemberMessage());

        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
    }

    /**
     * A strategy chosen for the event applies the edited value; every edit marks the template
     * dirty.
     */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        CellUpdateStrategyFactory.getStrategy(this, cellValueEvent).updateCell();
        this.setDataChanged(true);
    }

    /**
     * After a multi-cell update in an editing view, relation editing only caches and marks dirty,
     * while fixed area editing regenerates floats on that side.
     */
    @Override
    public void afterMulUpdateCellValue(boolean isRow) {
        //选区操作后自动划分浮动区域
        if (this.isEditDataArea()) {
            if(isEditRelation()){
                this.setDataChanged(true);
                cacheSheetManager();
            }else{
                autoGenerateFloatArea(isRow, true);
            }
        }

    }

    /**
     * The header index is the column minus the area's first column; removing its field scope
     * caches the area and marks it dirty.
     */
    public void clearScopeSetting(IDataAreaSetting areaSetting, int c) {
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());
        IHeaderInfo hi = (IHeaderInfo) areaSetting.getColHeaders().get(c - cellArea.getC());
        RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
        if (hi != null) {
            ri.getFieldScopes().remove((hi).getNumber());
            cacheSheetManager();
            setDataChanged(true);
        }
    }

    /*
     * 多区域设置使用
     * */
    public String getActiveDataArea() {
        return getPageCache().get("activeDataArea");
    }

    /**
     * 由于有多区域引用，因此数据区缓存在pageCache里边，设置缓存
     */
    public void setActiveDataArea(String area) {
        getPageCache().put("activeDataArea", area);
    }

    /**
     * 在多区域设置时，获取在当前栏选中的单元格涉及的数据区域
     */
    public IDataAreaSetting getMultiAreaSetting() {
        // Resolved once per instance from the active range, or in editing views the current
        // selection, as the first area overlapping it; null when none overlaps. The result stays
        // cached for this instance.
        if (multiAreaSetting == null) {
            String dataArea = getActiveDataArea();
            if (StringUtils.isEmpty(dataArea) && isEditDataArea()) {
                dataArea = getSpreadSelector(this.getSpreadKey()).getRect();
            }
            List<IDataAreaSetting> iDataAreaSettings = TemplateProcessHelper.getListOverlapAreaRange(dataArea,
                    this.getSheetManager().getAreaRanges());
            if (CollectionUtils.isNotEmpty(iDataAreaSettings)) {
                multiAreaSetting = iDataAreaSettings.get(0);
            }
        }
        return multiAreaSetting;
    }

    /*
     * 判断选中的区域是否涉及到多个数据区域
     * RA区域设置时，由于可能选中了普通数据区域，因此使用
     * */
    public List<IDataAreaSetting> getMultiAreaSettingsBySelect() {
        // Returns every area overlapping the main spread selection, for multi-area actions.
        return TemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector(this.getSpreadKey()).getRect(),
                this.getSheetManager().getAreaRanges());
    }

    @Override
    public String getSpreadKey() {
        return RegionPositionEnum.MIDDLE_SPREAD.getCode();
    }

    public String getColSpreadKey() {
        return RegionPositionEnum.COL_SPREAD.getCode();
    }

    public String getRowSpreadKey() {
        return RegionPositionEnum.ROW_SPREAD.getCode();
    }

    private ISpreadContainer colSpreadContainer = null;

    /**
     * The row and column spread containers are created on first use per instance.
     */
    public ISpreadContainer getColSpreadContainer() {

        if (colSpreadContainer == null) {

            colSpreadContainer = new SpreadContainer(this.getView(), this.getColSpreadKey());
        }

        return colSpreadContainer;
    }

    private ISpreadContainer rowSpreadContainer = null;

    /**
     * Set when a cross-panel drag meets header floats, and read when copying fixed member
     * settings.
     */
    private boolean clearFloatMemberSetting;

    public ISpreadContainer getRowSpreadContainer() {
        if (rowSpreadContainer == null) {
            rowSpreadContainer = new SpreadContainer(getView(), getRowSpreadKey());
        }
        return rowSpreadContainer;
    }

    /**
     *
     * @return 获取边栏（维度\属性等）,默认返回空列表
     */
    protected List<IDimension> getDimensionList() {
        return Collections.emptyList();

    }

    /**
     * Merges the returned base info into the cached one, marks the template dirty, and drops the
     * bizDomainId cache set when the dialog opened.
     */
    protected void updateTemplateBaseInfo(Object returndata) {
        if (returndata instanceof String) {
            T returnTemplate = (T) deSerializedBytes((String) returndata);
            T templateBaseInfo = this.getTemplateBaseInfo();
            templateBaseInfo.putAll(returnTemplate);
            cacheTemplateBaseInfo(templateBaseInfo);
            this.setDataChanged(true);
            // 更新页签后清除biz缓存
            this.getPageCache().remove("bizDomainId");
        }
    }

    /**
     * Opens the area design form, floating for a new area and modal otherwise; the result returns
     * under btn_areasetting. Spread menus and selectArea toolbar items are disabled, and
     * selectArea is set so cellClick copies selections into the form.
     */
    public void showFormAreaDesign(boolean isNewArea, String areaRange) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getAreaDesignForm());
        formShowParameter.setCustomParam("area",
                StringUtils.isNotEmpty(areaRange) ? areaRange : getSpreadSelector(getSpreadKey()).getRect());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("KEY_BIZDOMAIN_ID", getBizDomainId());
        formShowParameter.getOpenStyle().setShowType(isNewArea ? ShowType.Floating : ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_areasetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isNewArea", isNewArea ? "true" : "false");
        List<IDataAreaSetting> areaRanges = this.getSheetManager().getAreaRanges();
        int areaCnt = areaRanges.size();
        // It is the first area when creating with no areas yet, or when editing while at most one
        // area exists.
        boolean isFirstArea = isNewArea ? areaCnt == 0 : areaCnt <= 1;
        formShowParameter.setCustomParam("isFirstArea", isFirstArea ? "true" : "false");

        formShowParameter.setCustomParam("arearanges", SerializationUtils.serializeToBase64(areaRanges));
        formShowParameter.setCustomParam("hasReportRecord", hasReportRecord() ? "true" : "false");
        // The page id is kept so selectArea can reach the child form.
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        // Each model parameter comes from this page's cache when present, else from this form's
        // own show parameters.
        if (this.getPageCache().get("MULTISHEET_TEMPLATE_INFO") != null) {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO",
                    this.getPageCache().get("MULTISHEET_TEMPLATE_INFO"));
        } else {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO",
                    this.getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_INFO"));
        }
        if (this.getPageCache().get("MULTISHEET_TEMPLATE_MODEL") != null) {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_MODEL",
                    this.getPageCache().get("MULTISHEET_TEMPLATE_MODEL"));
        } else {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_MODEL",
                    this.getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_MODEL"));
        }
        if (this.getPageCache().get("key_new_spread_model") != null) {
            formShowParameter.setCustomParam("key_new_spread_model", this.getPageCache().get("key_new_spread_model"));
        } else {
            formShowParameter.setCustomParam("key_new_spread_model",
                    this.getView().getFormShowParameter().getCustomParam("key_new_spread_model"));
        }

        this.getView().showForm(formShowParameter);
        controlSpreadAndBtn("selectArea", true);
        getPageCache().put("selectArea", "true");
    }

    protected String getAreaDesignForm() {
        return null;
    }

    /**
     * Unknown types yield null.
     */
    protected String[] getToolBarItems(String type) {
        String[] toolBarItems = null;
        switch (type) {
            case "selectArea":
                toolBarItems = ITEMS_SELECT_AREA;
                break;
            case "VIEW_DEFAULT":
                toolBarItems = ITEMS_VIEW_DEFAULT;
                break;
            case "VIEW_EDITAREA":
                toolBarItems = ITEMS_VIEW_EDITAREA;
                break;
            case "VIEW_EDITAREA_REL":
                toolBarItems = ITEMS_VIEW_EDITAREA_REL;
                break;
            default:
                break;
        }
        return toolBarItems;
    }

    /**
     * Only a new-area design form receives the selected range, and a form action is sent so it
     * refreshes.
     */
    private void selectArea(SpreadSelector selector) {
        IFormView childFormView = getChildFormView(this.getPageCache().get("pageId"));
        if (selector != null && childFormView != null && "true".equals(childFormView.getFormShowParameter().getCustomParam("isNewArea"))) {
            childFormView.getModel().setValue("area", selector.getRect());
            this.getView().sendFormAction(childFormView);
        }
    }

    /**
     * Finds the child form through the main view; an empty id or no main view gives null.
     */
    private IFormView getChildFormView(String pageId) {
        IFormView childFormView = null;
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView mainPageView = this.getView().getMainView();
            if (mainPageView != null) {
                childFormView = mainPageView.getView(pageId);
            }
        }
        return childFormView;
    }

    /**
     * Validates the area parameter: it must be non-empty, contain ':' and pass the range check.
     * The outcome is stored under verifyArea, and a valid area becomes the active one.
     */
    public boolean communicateMsg() {
        String area = (String) this.getFormCustomParam("area");
        String msg = "";
        if (StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "AbstractTemplateProcessPlugin_34", "epm-emr-formplugin");
        } else if (area.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "AbstractTemplateProcessPlugin_35", "epm-emr-formplugin");
        } else {
            msg = ExcelUtils.validateRange(area);
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            getPageCache().put("verifyArea", "false");
            return false;
        }
        getPageCache().put("verifyArea", "true");
        this.setActiveDataArea(area);
        return true;
    }

    /**
     * Switching the area combo clears panel caches and activates the chosen range; the spread JSON
     * is requested only when a previous value existed, while switchArea is set either way. Panel
     * member fields store the selected member, with its view when the entity has view_id, and
     * rebuild the area; clearing stores null.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("dataareas".equals(key)) {
            clearDimsPanelCache();
            setActiveDataArea((String) newValue);
            if (oldValue != null) {
                getSpreadContainer().getSpreadJson("showAreaSetting");
            }
            getPageCache().put("switchArea", "true");
        } else if (checkControlKey(key)) {
            if (newValue instanceof DynamicObject) {
                DynamicObject value = (DynamicObject) newValue;
                Long viewId = value.getDataEntityType().getProperties().containsKey("view_id")
                        ? Long.valueOf(value.getLong("view_id"))
                        : null;
                Map<String, String> map = getDynamicPageHelper().getDimMemberMessageMap(value.getLong("id"),
                        value.getString("number"), value.getString("name"), RangeEnum.ONLY.getIndex(),
                        QuoteTypeEnum.MEMBER.getValue(), viewId, ObjectConvertUtils.getParentNum(value.getString("longnumber")));
                getDynamicPageHelper().putDimMemberValue(key, map);
                syncSettingFromPanel();
            } else if (newValue == null) {
                getDynamicPageHelper().putDimMemberValue(key, null);
            }
        }
    }

    public void templateDataSave() {
        TemplateModelJSONUtil.showSheetManager(this.getView(), this.getSheetManager());
    }

    public void clearInvalidQuotes() {
        this.getTemplateService().clearInvalidQuotes(getModelId());
    }

    /**
     * With unsaved changes and no prior confirmation, closing is cancelled and a confirmation
     * shown. Its callback sets isClose and closes again, and that second attempt reaches the
     * release of a held edit lock.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时弹出提示框，模板内容数据改变且未保存
        super.beforeClosed(e);
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("模板内容改变且未保存，是否退出？",
                            "AbstractTemplateProcessPlugin_36", "epm-emr-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("isClose"));
            e.setCancel(true); // 阻止窗口关闭
        } else if (isLocked()) {
            T templateBaseInfo = getTemplateBaseInfo();
            if (templateBaseInfo != null) {
                MutexServiceHelper.release(templateBaseInfo.getId() + "", getEpbsTemplateEntity(),
                        ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17",
                                "epm-emr-formplugin"));
            }
        }
    }

    /**
     * Handles the closing, area deletion and drop confirmations; only a Yes result acts.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "isClose":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    getPageCache().put("isClose", "true");
                    this.getView().close();
                }
                break;
            case "btn_del_areasetting":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    deleteAreaSetting();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "AbstractTemplateListPlugin_11", "epm-emr-formplugin"));
                    setDataChanged(true);
                }
                break;
            // The drop is replayed from the cached event arguments with dropConfirm set, so the
            // confirmation is not asked again.
            case "drop_to_areaviewpanel":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    dropConfirm = true;
                    dealElementDrop(getPageCache().get("dropEventArgs"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the edited area (editing view) or all selected areas (default view), matched by
     * range. In editing views the first remaining area is shown next, or the default view if none
     * remain. Marks are redrawn against the spread cached before removal.
     */
    public void deleteAreaSetting() {
        List<IDataAreaSetting> areaSettings = this.getSheetManager().getAreaRanges();
        boolean isEditDataArea = isEditDataArea();
        List<IDataAreaSetting> removes = new ArrayList<>(16);
        if (isEditDataArea) {
            IDataAreaSetting multiArea = getMultiAreaSetting();
            if (multiArea != null) {
                removes.add(multiArea);
            }
        } else {
            removes.addAll(getMultiAreaSettingsBySelect());
        }
        String nextArea = "";
        if (CollectionUtils.isNotEmpty(removes)) {
            MarkSpecialCellHelper.cacheOldSpread(this.getPageCache(), this.getSheetManager());
            areaSettings.removeIf(f -> removes.stream().anyMatch(m -> m.getAreaRange().equals(f.getAreaRange())));
            if (CollectionUtils.isNotEmpty(areaSettings) && isEditDataArea) {
                nextArea = areaSettings.get(0).getAreaRange();
            }
            cacheSheetManager();
            this.getTemplateModel().setSheetManager(getSheetManager());
            this.cacheTemplateModel();
        }
        if (isEditDataArea) {
            if (StringUtils.isNotEmpty(nextArea)) {
                loadDataAreaComboItems(areaSettings, nextArea, true);
                this.setActiveDataArea(nextArea);
                this.getSpreadContainer().getSpreadJson("showAreaSetting");
            } else {
                clearDimsPanelCache();
                this.switchView("VIEW_DEFAULT");
            }
        }
        MarkSpecialCellHelper.drawMarkPoint(getPageCache(), this.getView(), this.getSheetManager(), this.getSpreadKey(), true, true);
    }

    protected boolean isDataChanged() {
        String ischanged = getPageCache().get("isdatachanged");
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    protected void setDataChanged(boolean dataChanged) {
        getPageCache().put("isdatachanged", String.valueOf(dataChanged));
    }

    /**
     * Dynamic panel control keys contain '!'; keys ending in _id are excluded. Example: a!b
     * passes, while a!b_id and ab do not.
     */
    protected boolean checkControlKey(String controlKey) {
        if (StringUtils.isEmpty(controlKey) || controlKey.endsWith("_id")) {
            return false;
        }
        return controlKey.contains("!");
    }


    /**
     * Builds the panel page once per instance. With isInit the entry lists are read and the points
     * rebuilt; otherwise existing points are reused. Relation areas show columns and, outside
     * relation editing, rows; other areas show columns, rows and the area-hidden panel.
     */
    protected void initDimsPanel(boolean isInit) {
        if (hasInitDimsPanel) {
            return;
        }
        Page page = new Page();
        page.setChangeable(true);
        // 初始化
        if (isInit) {
            getDynamicPageHelper().cleanAllPoint();
        }
        if (isRelation()) {
            if (!isEditRelation()) {
                // 关联关系
                addArea(isInit ? getRelationEntry(false) : null, page, "coldimpanel");
                addArea(isInit ? getRelationEntry(true) : null, page, "rowdimpanel");
            } else {
                addArea(isInit ? getRelationEntry(false) : null, page, "coldimpanel");

            }
        } else {
            // 列
            addArea(isInit ? getRowColEntry(false) : null, page, "coldimpanel");
            // 行
            addArea(isInit ? getRowColEntry(true) : null, page, "rowdimpanel");
            // 选择区域
            addArea(isInit ? getViewEntry() : null, page, "areaviewpanel");
        }

        commomAction(page);
        hasInitDimsPanel = true;
    }

    /**
     * 动态添加区域
     */
    public void addArea(List<String> controlSign, Page page, String panelSign) {
        // A null list reuses the cached points of that panel. Otherwise each sign becomes a point
        // map by its type, area-hidden points also get their selected member id, and the list is
        // handed to cacheAllPoint.
        List<Map<String, String>> list;
        if (controlSign == null) {
            // 取缓存中属于该面板的控件
            List<Map<String, String>> allp = getDynamicPageHelper().getAllPoint();
            list = allp.stream().filter(e -> panelSign.equals(e.get("panel"))).collect(Collectors.toList());
        } else {
            list = controlSign.stream().map(e -> {
                Map<String, String> map = new HashMap<>(16);
                // 判断是属性还是OLAP维度
                QuoteTypeEnum signType = getSignType(e);
                switch (signType) {
                    case PROPERTY:
                        map = getPropertyItemMap(panelSign, e);
                        break;
                    case MEMBER:
                        map = getDimItemMap(panelSign, e);
                        break;
                    case FIELD:
                        map = getFieldItemMap(panelSign, e);
                        break;
                    case METRIC:
                        map = getMetricItemMap(panelSign, e);
                        break;
                    default:
                        map = getDimItemMap(panelSign, e);
                        break;
                }
                if ("areaviewpanel".equals(panelSign)) {
                    // 设置字段编码对应的value
                    Map<String, String> viewValue = getDynamicPageHelper().getDimMemberValueMap(map.get("sign"));
                    if (MapUtils.isNotEmpty(viewValue)) {
                        map.put("value", viewValue.get("id"));
                    }
                }
                return map;
            }).collect(Collectors.toList());
            // 重新缓存
            getDynamicPageHelper().cacheAllPoint(list);
        }
        addArea(page, list, panelSign);
    }

    /**
     * The area-hidden panel uses base data editors, and the row and column panels use locked text
     * fields sized by name length. Example: a four-character name gives 4×12+40 = 88px; no name
     * gives 50px. Property elements keep the default weight and background.
     */
    @Override
    public Element addAreaElement(Area area, Map<String, String> map, String panelSign) {
        String name = map.get("name");
        String elementSign = map.get("sign");
        String entityNumber = map.get("entity");
        Element element = null;
        switch (panelSign) {
            case "areaviewpanel":
                element = getDynamicElememt(name, elementSign, entityNumber, BaseEditElement.class);
                element.setCustomStyle(ap -> {
                    defaultStyle(ap);
                    ((EntryFieldAp) ap).setFieldStyle(2);
                    ap.setHeight(new LocaleString("30px"));
                    ap.setWidth(new LocaleString("92%"));
                    getDynamicPageHelper().setStyleZero(ap);
                    ap.getStyle().getMargin().setLeft("10px");
                    ap.getStyle().getMargin().setTop("5px");
                });
                break;
            case "rowdimpanel":
            case "coldimpanel":
                element = getDynamicElememt(name, elementSign, entityNumber, TextEditElement.class);
                ((TextEditElement) element).setFieldStyle(2);
                ((TextEditElement) element).setEditStyle(0);
                element.setLock("new,edit");// 新增、编辑状态时设置不可编辑
                element.setCustomStyle(ap -> {
                    defaultStyle(ap);
                    ((FieldAp) ap).setShowTitle(false);
                    ap.setTextAlign("center");
                    ap.setWidth(new LocaleString((name != null ? name.length() * 12 + 40 : 50) + "px"));
                    ap.setHeight(new LocaleString("30px"));
                    getDynamicPageHelper().setStyleZero(ap);
                    ap.getStyle().getMargin().setTop("5px");
                    // 动态添加属性元素不需要设置背景颜色
                    if (!this.isProperty(elementSign)) {
                        ap.setFontWeight("bold");
                        ((FieldAp) ap).setFieldBackColor("#ffffff");
                    }
                });
                break;
            default:
                break;
        }
        if (element != null) {
            area.addElement(element);
        }
        return element;
    }

    /**
     * Row and column points show their name; area-hidden points show the selected member id, or
     * the point's own value when none is selected.
     */
    @Override
    public Object initElementValue(Map<String, String> map) {
        String panelSign = map.get("panel");
        Object value = map.get("value");
        if ("rowdimpanel".equals(panelSign) || "coldimpanel".equals(panelSign)) {
            value = map.get("name");
        }
        if ("areaviewpanel".equals(panelSign)) {
            Map<String, String> memberMap = getDynamicPageHelper().getDimMemberValueMap(map.get("sign"));
            if (MapUtils.isNotEmpty(memberMap)) {
                value = IDUtils.toLong(memberMap.get("id"));
            }
        }
        return value;
    }

    protected boolean isProperty(String sign) {
        return QuoteTypeEnum.PROPERTY == getSignType(sign);

    }

    /**
     * Signs with exactly one '!' take their type from the part after it; other signs ask the panel
     * helper; empty signs give null.
     */
    protected QuoteTypeEnum getSignType(String sign) {
        if (StringUtils.isNotEmpty(sign)) {
            String[] p = sign.split("!");
            if (p.length == 2) {
                return QuoteTypeEnum.getByValule(p[1]);
            }
            // 获取标记类型
            return getDynamicPageHelper().getSignType(sign);
        }
        return null;
    }

    /**
     * Parses target and source from the drop message, and the source must be a panel control on
     * this form. The arguments are cached for a confirmed replay. When the drop is allowed, points
     * move, the caches are updated, and the after-drop hook repaints.
     */
    protected void dealElementDrop(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        String[] msg = DragUtil.translateMessage(eventArgs);
        String target = msg[0];
        String source = msg[1];
        // source 需要校验
        if (!checkControlKey(source) || getControl(source) == null) {
            return;
        }
        getPageCache().put("dropEventArgs", eventArgs);

        if (beforeElementDrop(target, source)) {
            List<Map<String, String>> mapList = getDynamicPageHelper().getAllPoint();
            elementDrop(source, target, mapList);
            // 更新缓存
            getDynamicPageHelper().updateAllPoint(mapList);
            initDimsPanel(false);
            this.getModel().setDataChanged(true);
            afterElementDrop(target, source);
        }
        MarkSpecialCellHelper.drawMarkPoint(getPageCache(), this.getView(), this.getSheetManager(), this.getSpreadKey(),
                true, true);
    }

    /**
     * The selected range is listed even when no area has it, then all items are sorted by starting
     * row and then starting column. Example: C2:D4, A5:B6 and A2:B3 order as A2:B3, C2:D4, A5:B6.
     * With flag false only the selected value is set.
     */
    protected void loadDataAreaComboItems(List<IDataAreaSetting> existingAreas, String areaRange, boolean flag) {
        if (flag) {
            ComboEdit comboEdit = this.getControl("dataareas");
            List<ComboItem> items = new ArrayList<>(16);
            items.add(new ComboItem(new LocaleString(areaRange), areaRange));
            if (CollectionUtils.isNotEmpty(existingAreas)) {
                existingAreas.forEach(m -> {
                    if (!m.getAreaRange().equals(areaRange)) {
                        items.add(new ComboItem(new LocaleString(m.getAreaRange()), m.getAreaRange()));
                    }
                });
            }
            // 排序：先行后列
            Comparator<ComboItem> firstComparator = Comparator.comparingInt(c -> new RangeModel(c.getValue()).getY_start());
            Comparator<ComboItem> thanComparator = Comparator.comparingInt(c -> new RangeModel(c.getValue()).getX_start());
            items.sort(firstComparator.thenComparing(thanComparator));
            comboEdit.setComboItems(items);
        }
        this.getModel().setValue("dataareas", areaRange);
    }

	/**
	 * Rules in order: both panels must accept drops; report records block changes; properties
	 * cannot leave their panel; a cross-panel move with floats flags clearing of float members;
	 * the only dimension may leave rows or columns only by swapping with a single one. Moving a
	 * dimension with set members into the area-hidden panel asks first and returns false.
	 */
	protected boolean beforeElementDrop(String target, String source) {
		String targetPanel = getDynamicPageHelper().getPanelForEventArgs(target);
		String sourcePanel = getDynamicPageHelper().getPanelForEventArgs(source);
		if (!DropPanel.contains(targetPanel) || !DropPanel.contains(sourcePanel)) {
			throw new KDBizException(ResManager.loadKDString("该区域不允许拖拽。", "AbstractTemplateProcessPlugin_37",
					"epm-emr-formplugin", new Object[0]));
		}
		checkHasReportRecord();
		// 属性
		if (!Objects.equals(sourcePanel, targetPanel) && isProperty(source)) {
			throw new KDBizException(ResManager.loadKDString("属性控件不允许拖动到其他面板。", "AbstractTemplateProcessPlugin_38",
					"epm-emr-formplugin", new Object[0]));
		}
		// 跨面板拖动且表头设置了浮动时，标记清除浮动成员设置
		if (!Objects.equals(sourcePanel, targetPanel) && getMultiAreaSetting().headerHasSetFloat()) {
			this.setClearFloatMemberSetting(true);
		}
		// 交换时的条件
		if (!Objects.equals(sourcePanel, targetPanel)
				&& ("rowdimpanel".equals(sourcePanel) || "coldimpanel".equals(sourcePanel))) {
			List<Map<String, String>> allPoint = getDynamicPageHelper().getAllPoint();
			long sourceDimCount = getDynamicPageHelper().getAllPoint(allPoint, sourcePanel).stream()
					.filter(e -> !isProperty(e.get("sign"))).count();
			long targetDimCount = getDynamicPageHelper().getAllPoint(allPoint, targetPanel).stream()
					.filter(e -> !isProperty(e.get("sign"))).count();
			// Example: rows [Entity] and columns [Account], dragging Entity to columns, swaps
			// them; with columns [Account, Year] the same drag throws.
			if (sourceDimCount == 1 && targetDimCount == 1 && !"areaviewpanel".equals(targetPanel)) {
				exchangeElement = true;
			} else if (sourceDimCount == 1) {
				throw new KDBizException(
						ResManager.loadKDString("行维和列维至少需要有一个维度。", "AbstractTemplateProcessPlugin_40",
								"epm-emr-formplugin", new Object[0]));
			}
		}
		// 行列调整到区域隐藏时弹框提示
		if (!dropConfirm && !Objects.equals(sourcePanel, targetPanel)
				&& ("rowdimpanel".equals(sourcePanel) || "coldimpanel".equals(sourcePanel))
				&& "areaviewpanel".equals(targetPanel)) {
			List<IHeaderInfo> headerInfos = "rowdimpanel".equals(sourcePanel) ? getMultiAreaSetting().getRowHeaders(): getMultiAreaSetting().getColHeaders();

			Map<String, String> dimMap = getDynamicPageHelper().getPointBySign(source);
			IHeaderInfo headerInfo = headerInfos.stream().filter(e -> Objects.equals(e.getNumber(), dimMap.get("number"))).findFirst().orElseGet(() -> null);
			if (null != headerInfo && CollectionUtils.isNotEmpty(headerInfo.getHeaderObjects().stream().filter(e -> null != e && StringUtils.isNotEmpty(e.getNumber())).collect(Collectors.toList()))) {
				String msg = ResManager.loadKDString("行列维度调整到区域隐藏，对应维度设置的成员将自动清除，确定要执行调整吗？", "AbstractTemplateProcessPlugin_41",
						"epm-emr-formplugin", new Object[0]);
				getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("drop_to_areaviewpanel", this));
				return false;
			}
		}

		return true;
	}

	private void setClearFloatMemberSetting(boolean clear) {
		this.clearFloatMemberSetting = clear;
	}

	public boolean isClearFloatMemberSetting() {
		return this.clearFloatMemberSetting;
	}

	/**
	 * Moves the element, then handles cross-panel moves. Into the area-hidden panel, the
	 * dimension's properties are removed; into the row or column panel they follow it, and on a
	 * swap the target's former items move to the source panel. The three panel lists are then
	 * saved as cache keys.
	 */
	protected String elementDrop(String source, String target, List<Map<String, String>> mapList) {
		String targetPanel = getDynamicPageHelper().getPanelForEventArgs(target);
		String sourcePanel = getDynamicPageHelper().getPanelForEventArgs(source);
		List<String> targetAllSigns = getDynamicPageHelper().getAllPoint(mapList, targetPanel).stream()
				.map(e -> e.get("sign")).collect(Collectors.toList());

		String elementSign = getDynamicPageHelper().elementDrop(source, target, mapList, this);
		if (!Objects.equals(sourcePanel, targetPanel)) {
			List<String> sorlist = mapList.stream().filter(e -> sourcePanel.equals(e.get("panel")))
					.map(e -> this.convertSign(e)).collect(Collectors.toList());
			// ## 如果拖到区域维
			if ("areaviewpanel".equals(targetPanel)) {
				List<String> delProperty = clearPropertyByHasPropertyDimDrop(source, sorlist);
				mapList.removeIf(e -> sourcePanel.equals(e.get("panel")) && delProperty.contains(this.convertSign(e)));
			} else {
				// ## 如果拖到行维或列维
				List<String> delProperty = getPropertyByHasPropertyDimDrop(source, sorlist);
				delProperty.forEach(e -> {
					getDynamicPageHelper().elementDrop(reverseConvertSign(sourcePanel, e), target, mapList, this);
				});
				// ## 如果是行维列维交换位置
				if (exchangeElement) {
					targetAllSigns.forEach(e -> {
						getDynamicPageHelper().elementDrop(e, sourcePanel, mapList, this);
					});
				}
			}
		}
		List<String> collist = mapList.stream().filter(e -> "coldimpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());
		List<String> rowlist = mapList.stream().filter(e -> "rowdimpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());
		List<String> viewlist = mapList.stream().filter(e -> "areaviewpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());

		getPageCache().put("col", SerializationUtils.toJsonString(collist));
		getPageCache().put("row", SerializationUtils.toJsonString(rowlist));
		getPageCache().put("view", SerializationUtils.toJsonString(viewlist));
		return elementSign;
	}

	/**
	 * Marks a repaint and applies the new panel state to the area.
	 */
	protected void afterElementDrop(String target, String source) {
		needRepaint();
		syncSettingFromPanel();
	}

	/**
	 * 获取当前区域的维度属性选择缓存key
	 */
	protected String getAreaCacheKey() {
		// Example: active range B3:E10 gives CacheDimPropertySelected_B3:E10; no active range
		// gives a key ending in null.
		String result = "CacheDimPropertySelected_" + this.getActiveDataArea();
		return result;
	}

	/**
	 * 获取行列排序的所有维度
	 */
	protected List<IDimension> getRankDim(IDataAreaSetting areaSetting) {
		// Dimensions used by the area's rows and columns, in cached order; null when the area has
		// none.
		if (CollectionUtils.isEmpty(areaSetting.getRowColDims())) {
			return null;
		}
		List<String> dimNumbers = areaSetting.getRowColDims();
		return getAllDimsCache().stream().filter(e -> dimNumbers.contains(e.getNumber())).collect(Collectors.toList());
	}

	private BizModelBean relationModelBean = null;

	/**
	 * 获取关系模型对象
	 */
	protected BizModelBean getRelationModelBean(Long relaModelId) {
		// Cached on the first call for a relation model; later calls return it whatever id is
		// passed.
		if (null == this.relationModelBean && isRelation()) {
			this.relationModelBean = getRelationModel(relaModelId);
		}
		return this.relationModelBean;
	}

	private Map<String, BizModelFieldBean> relaFieldMap = null;

	/**
	 * 获取关系表字段的缓存
	 */
	public Map<String, BizModelFieldBean> getRelaFieldMap() {
		// Field map of the current relation model, built once per instance.
		if (this.relaFieldMap == null) {
			BizModelBean bean = this.getRelationModelBean(getCurrentBizModelId());
			relaFieldMap = RelationModelBeanProvider.getFieldBeanMap(bean);

		}
		return this.relaFieldMap;
	}

	/**
	 * 获取所有的行维或者列维
	 */
	protected List<String> getRowColEntry(boolean isRow) {
		// Returns the row or column panel keys. They are built once from the area's Dimension and
		// Property headers, or its dimension lists when it has no headers, and the list and maps
		// are cached.
		String rowCOl = isRow ? "row" : "col";
		if (getPageCache().get(rowCOl) == null) {
			List<String> list = new ArrayList<>();
			IDataAreaSetting ae = getMultiAreaSetting();
			List<IDimension> rank = getRankDim(ae);
			if (ae == null) {
				rank.remove(rank.size() - 1);
				rank.forEach(e -> this.setDimInfoMapCache(e, list));
			} else {
				List<IHeaderInfo> rowColHeaders = isRow ? ae.getRowHeaders() : ae.getColHeaders();
				if (CollectionUtils.isNotEmpty(rowColHeaders)) {
					for (IHeaderInfo headerInfo : rowColHeaders) {
						if ("Dimension".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getDimByNumber(headerInfo.getNumber()), list);
						} else if ("Property".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getPropertyEntry(headerInfo.getRefDimension(),
									headerInfo.getNumber(), headerInfo.getRefField()), list);
						}
					}
				} else {
					List<String> dims = isRow ? ae.getRowdims() : ae.getColdims();
					dims.forEach(e -> {
						this.setDimInfoMapCache(getDimByNumber(e), list);
					});
				}
			}
			getPageCache().put(rowCOl, SerializationUtils.toJsonString(list));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
		}
		List<String> rp = SerializationUtils.fromJsonString(getPageCache().get(rowCOl), List.class);
		return rp;
	}

	/**
	 * 获取所有的区域维列表
	 */
	protected List<String> getViewEntry() {
		// Builds the area-hidden panel list once, registering each view point's member as the
		// value of its panel element. With no area or no view points an empty list is returned
		// without caching.
		if (getPageCache().get("view") == null) {
			List<String> list = Lists.newArrayList();
			IDataAreaSetting ae = getMultiAreaSetting();

			if (ae == null || ae.getAreaViewpointmembentry() == null || ae.getAreaViewpointmembentry().isEmpty()) {
				return new ArrayList<String>(16);
			}
			for (IViewPointDimensionEntry viewPointDimensionEntry : ae.getAreaViewpointmembentry()) {
				IDimension dimension = viewPointDimensionEntry.getDimension() == null ? null
						: getDimByNumber(viewPointDimensionEntry.getDimension().getNumber());
				if (dimension == null) {
					continue;
				}
				String cacheKey = setDimInfoMapCache(dimension, list);
				if (viewPointDimensionEntry.getMember() != null) {
					IBaseEntry member = getTemplateMemberService().getMemberEntry(QuoteTypeEnum.MEMBER,
							dimension.getNumber(), viewPointDimensionEntry.getMember().getNumber(),
							viewPointDimensionEntry.getMember().getViewNumber());
					if (null != member) {
						Long viewId = member instanceof IDimensionMember ? ((IDimensionMember) member).getViewId()
								: null;
						getDynamicPageHelper().putDimMemberValue(
								this.reverseConvertSign("areaviewpanel", cacheKey),
								getDynamicPageHelper().getDimMemberMessageMap(member.getId(), member.getNumber(),
										member.getName(), RangeEnum.ONLY.getIndex(),
										viewPointDimensionEntry.getMember().getType(), viewId, null));
					}
				}
			}

			getPageCache().put("view", SerializationUtils.toJsonString(list));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
			return list;

		}
		List<String> cp = SerializationUtils.fromJsonString(getPageCache().get("view"), List.class);
		return cp;
	}

	/**
	 * Relation counterpart of getRowColEntry: RelField, Property and Metric headers, or the column
	 * dimensions when there are no headers.
	 */
	protected List<String> getRelationEntry(boolean isRow) {

		String cacheKey = isRow ? "row" : "col";
		if (getPageCache().get(cacheKey) == null) {
			List<String> list = new ArrayList<>();
			IDataAreaSetting ae = getMultiAreaSetting();
			if (ae == null) {
				List<BizModelFieldBean> rank = getRelaFieldMap().entrySet()//
						.stream().map((e) -> e.getValue()).collect(Collectors.toList());
				rank.remove(rank.size() - 1);
				rank.forEach(e -> this.setDimInfoMapCache(e, list));
			} else {
				List<IHeaderInfo> rowColHeaders = isRow ? ae.getRowHeaders() : ae.getColHeaders();
				if (CollectionUtils.isNotEmpty(rowColHeaders)) {
					for (IHeaderInfo headerInfo : rowColHeaders) {
						if ("RelField".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getRelaFieldMap().get(headerInfo.getNumber()), list);
						} else if ("Property".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(DimPropertyHelper.getPropertyFromHeader(headerInfo), list);
						} else if ("Metric".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(new Tuple<>("Metric", QuoteTypeEnum.METRIC.getName(),
									QuoteTypeEnum.METRIC), list);
						}
					}
				} else {
					List<String> dims = ae.getColdims();
					dims.forEach(e -> {
						this.setDimInfoMapCache(getDimByNumber(e), list);
					});
				}
			}

			getPageCache().put(cacheKey, SerializationUtils.toJsonString(list));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
		}
		List<String> rp = SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
		return rp;
	}

	protected String getItemCacheKey(String number, QuoteTypeEnum type) {
		// Key format epm_<lowercase number>!<type value>, with MEMBER used for a null type.
		// Example: Account as MEMBER gives epm_account! followed by MEMBER's value.
		number = null != number ? number.toLowerCase() : null;
		type = null != type ? type : QuoteTypeEnum.MEMBER;
		return "epm_" + number + "!" + type.getValue();
	}

	protected String setDimInfoMapCache(Object entry, List<String> list) {
		// Registers one entry in the panel list and in the name and number maps under its key.
		// Dimensions and fields use getItemCacheKey, properties their sign, and tuples (number,
		// name, type) their own type. Null entries are ignored and return null.
		if (null == entry) {
			return null;
		}

		String cacheKey = "";
		String number = "";
		String name = "";
		if (entry instanceof IDimension) {
			cacheKey = getItemCacheKey(((IDimension) entry).getNumber(), QuoteTypeEnum.MEMBER);
			number = ((IBaseEntry) entry).getNumber();
			name = ((IBaseEntry) entry).getName();
		} else if (entry instanceof EmrPropertyEntry) {
			cacheKey = DimPropertyHelper.getPropertySign(((EmrPropertyEntry) entry));
			number = ((IBaseEntry) entry).getNumber();
			name = ((IBaseEntry) entry).getName();
		} else if (entry instanceof BizModelFieldBean) {
			cacheKey = getItemCacheKey(((BizModelFieldBean) entry).getNumber(), QuoteTypeEnum.FIELD);
			number = ((BizModelFieldBean) entry).getNumber();
			Object nameObj = ((BizModelFieldBean) entry).getNameString();
			if (nameObj instanceof String) {
				name = (String) nameObj;
			}

		} else if (entry instanceof Tuple) {

			number = (String) ((Tuple<String, String, QuoteTypeEnum>) entry).p1;
			name = (String) ((Tuple<String, String, QuoteTypeEnum>) entry).p2;
			cacheKey = getItemCacheKey(number, (QuoteTypeEnum) ((Tuple<String, String, QuoteTypeEnum>) entry).p3);
		}
		list.add(cacheKey);
		getNameMap().put(cacheKey, name);
		getNumberMap().put(cacheKey, number);
		return cacheKey;
	}

	/**
	 * A missing entry is created empty and stored at once.
	 */
	private Map<String, String> getCacheMap(String cacheKey) {
		Map<String, String> map = null;
		String seria = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(seria)) {
			map = new HashMap<>(16);
			getPageCache().put(cacheKey, SerializationUtils.toJsonString(map));
		} else {
			map = SerializationUtils.fromJsonString(seria, Map.class);
		}
		return map;
	}

	private List<String> getCol() {
		List<String> cloList = null;
		String seria = getPageCache().get("col");
		if (StringUtils.isEmpty(seria)) {
			cloList = new ArrayList<>(16);
		} else {
			cloList = SerializationUtils.fromJsonString(seria, List.class);
		}
		return cloList;
	}

	protected Map<String, String> getNameMap() {
		// Per-instance maps loaded from the page cache; callers write them back after changing
		// them.
		if (nameMap == null) {
			nameMap = getCacheMap("map");
		}
		return nameMap;
	}

	protected Map<String, String> getNumberMap() {
		if (numberMap == null) {
			numberMap = getCacheMap("cache_all_number");
		}
		return numberMap;
	}

	/**
	 * 获取维三种注册的缓存key-number!type
	 * <p>
	 * 注意：元素盒子中的item id 只是sign
	 */
	protected String convertSign(Map<String, String> map) {
		// Turns a panel point into its list key: property points are rebuilt as property signs,
		// other points use number and type.
		String sign = map.get("sign");
		QuoteTypeEnum type = getDynamicPageHelper().getSignType(sign);
		if (type == QuoteTypeEnum.PROPERTY) {
			return DimPropertyHelper.getPropertySign(getPropertyEntryFromSign(sign));
		}
		return getItemCacheKey(map.get("number"), type);
	}

	/**
	 * 通过维对应的缓存key和面板标识获取面板中元素的sign
	 *
	 * @param panelSign 面板标识
	 * @param sign      维缓存key
	 */
	protected String reverseConvertSign(String panelSign, String sign) {
		// Reverse of convertSign for one panel: finds the point map for the key and returns its
		// sign; unhandled types give null.
		String convertSign = null;
		QuoteTypeEnum type = getSignType(sign);
		switch (type) {
		case PROPERTY:
			convertSign = getPropertyItemMap(panelSign, sign).get("sign");
			break;
		case MEMBER:
			convertSign = getDimItemMap(panelSign, sign).get("sign");
			break;
		case FIELD:
			convertSign = getFieldItemMap(panelSign, sign).get("sign");
			break;
		case METRIC:
			convertSign = getMetricItemMap(panelSign, sign).get("sign");
			break;
		}
		return convertSign;
	}

	protected String getPropertySign(String propertyNumber, String dimNumber, String fieldNumber) {
		// The sign is computed from a throwaway property entry carrying the given numbers.
		return DimPropertyHelper
				.getPropertySign(new EmrPropertyEntry(null, "", propertyNumber, dimNumber, fieldNumber));
	}

	/**
	 * Per-instance cache of parsed property signs.
	 */
	private Map<String, EmrPropertyEntry> propSignMap = new HashMap<>(16);
	/**
	 * Page-cache keys for the row and column of the cell whose formula is being edited.
	 */
	public static final String sfr = "sfr";
	public static final String sfc = "sfc";

	private EmrPropertyEntry getPropertyEntryFromSign(String sign) {
		// Parses signs starting with the property entity: after the entity and one separator, any
		// '!' suffix is dropped and the rest is split on '@' into number, dimension and optional
		// field. Example: entity E and sign E_p1@Dim@Fld!x give p1, Dim and Fld. Names are
		// case-corrected and the real entry loaded; other signs give an empty entry.
		EmrPropertyEntry prop = propSignMap.get(sign);
		if (prop == null) {
			prop = new EmrPropertyEntry();
			if (sign.startsWith(getPropertyEntity())) {
				sign = sign.substring(getPropertyEntity().length() + 1, sign.length());
				sign = (sign.contains("!")) ? sign.split("!")[0] : sign;
				String[] split = sign.split("@");
				prop.setNumber(split[0]);
				prop.setRefDimNumber(split[1]);
				prop.setRefField(split.length > 2 ? split[2] : null);
				correctNumbers(prop);
				prop = getPropertyEntry(prop.getRefDimNumber(), prop.getNumber(), prop.getRefField());
			}
			propSignMap.put(sign, prop);
		}
		return prop;
	}

	/**
	 * 按缓存中的编码更正维度、字段和属性编码的大小写
	 */
	private void correctNumbers(EmrPropertyEntry prop) {
		// Replaces the dimension, field and property numbers with the spelling found in the cached
		// lists, comparing case-insensitively; system properties use SysPropEnum values.
		if (prop != null) {
			// 维
			getAllDimsCache().stream().filter(e -> e.getNumber().equalsIgnoreCase(prop.getRefDimNumber()))
					.forEach(e -> {
						prop.setRefDimNumber(e.getNumber());
					});
			// 字段
			if (StringUtils.isNotEmpty(prop.getRefField())) {
				getRelaFieldMap().keySet().stream().filter(e -> e.equalsIgnoreCase(prop.getRefField())).forEach(e -> {
					prop.setRefField(e);
				});
			}
			// 属性
			if (prop.isSysProp()) {
				Arrays.stream(SysPropEnum.values())
						.filter(e -> e.getValue().equalsIgnoreCase(prop.getNumber()))
						.forEach(e -> {
							prop.setNumber(e.getValue());
				});
			}else {
				getAllPropertysCache().stream().filter(e -> e.getNumber().equalsIgnoreCase(prop.getNumber())).forEach(e -> {
					prop.setNumber(e.getNumber());
				});
			}

		}
	}

	/**
	 * 获取维度的可以的点
	 * 
	 * @param panelSign 获取方式sign
	 * @param dimNumber 维度的number getDimByNumber
	 * @return
	 */
	protected Map<String, String> getDimItemMap(String panelSign, String dimNumber) {
		// Throws when the key's number is not a known dimension.
		IDimension dimension = getDimByNumber(getNumberMap().get(dimNumber));
		if (dimension == null) {
			throw new KDBizException(
					ResManager.loadKDString("维度%s不存在。", "AbstractTemplateProcessPlugin_42", "epm-emr-formplugin",
							dimNumber));
		}

		return getDynamicPageHelper().getDimMessageMap(panelSign, dimension);
	}

	protected Map<String, String> getPropertyItemMap(String panelSign, String sign) {
		// Throws when the sign does not resolve to a property.
		EmrPropertyEntry property = getPropertyEntryFromSign(sign);

		if (property == null) {
			throw new KDBizException(
					ResManager.loadKDString("维度属性%s不存在。", "AbstractTemplateProcessPlugin_43", "epm-emr-formplugin",
							getNumberMap().get(sign)));
		}
		return getDynamicPageHelper().getPropertyMessageMap(panelSign, property, getPropertyEntity());
	}

	/**
	 * 获取关系字段
	 * 
	 * @param panelSign   获取方式sign
	 * @param fieldNumber 关系字段真实number
	 * @return
	 */
	protected Map<String, String> getFieldItemMap(String panelSign, String fieldNumber) {
		// Throws when the relation field is unknown.
		BizModelFieldBean field = getRelaFieldMap().get(getNumberMap().get(fieldNumber));

		if (field == null) {
			throw new KDBizException(
					ResManager.loadKDString("关系字段%s不存在。", "AbstractTemplateProcessPlugin_44", "epm-emr-formplugin",
							getNumberMap().get(fieldNumber)));
		}

		return getDynamicPageHelper().getFieldMessageMap(panelSign, field);
	}

	/**
	 * 获取指标的
	 * 
	 * @param panelSign 获取方式sign
	 * @param cacheKey  对应的number cacheKey
	 * @return
	 */
	protected Map<String, String> getMetricItemMap(String panelSign, String cacheKey) {

		return getDynamicPageHelper().getMetricMessageMap(panelSign, getNumberMap().get(cacheKey));
	}

	/**
	 * 当维度有点被删除的时候, 需要清理属性中, 属性所属的维度也有点被删除
	 * 
	 * @param source
	 * @param sorlist
	 */
	protected List<String> clearPropertyByHasPropertyDimDrop(String source, List<String> sorlist) {
		// Also removes the dragged dimension's properties from the area's property cache.
		List<String> delProperty = getPropertyByHasPropertyDimDrop(source, sorlist);
		if (CollectionUtils.isEmpty(delProperty)) {
			return delProperty;
		}
		String sourceNumber = (String) getDynamicPageHelper().getPointBySign(source).get("number");

		String areaCacheKey = getAreaCacheKey();
		String propertyCache = getPageCache().get(areaCacheKey);
		if (StringUtils.isNotEmpty(propertyCache)) {
			List<Map<String, String>> propertyMap = SerializationUtils.fromJsonString(propertyCache, List.class);
			propertyMap.removeIf(e -> sourceNumber.equals(e.get("dimnum")));
			getPageCache().put(areaCacheKey, SerializationUtils.toJsonString(propertyMap));
		}
		return delProperty;
	}

	/**
	 * 获取属性中，属性依赖的维度将要被删除的属性，
	 * 
	 * @param source  将要删除的维度
	 * @param sorlist
	 */
	protected List<String> getPropertyByHasPropertyDimDrop(String source, List<String> sorlist) {

		// Properties in the source panel that belong to the dragged dimension or field; dragging a
		// property returns none.
		List<String> delProperty = Lists.newArrayList();
		if (sorlist == null || source == null) {
			return delProperty;
		}
		// 属性页签中有不是属性(也就是维度)的,需要判定维度的是否删除, 属性所属的维度 也要被删除;
		String sourceNumber = (String) getDynamicPageHelper().getPointBySign(source).get("number");
		if (isProperty(source)) {
			return delProperty;
		}
		sorlist.forEach(e -> {
			if (isProperty(e)) {
				EmrPropertyEntry fromSign = getPropertyEntryFromSign(e);
				String dimOrFieldNum = StringUtils.isNotEmpty(fromSign.getRefField()) ? fromSign.getRefField()
						: fromSign.getRefDimNumber();
				if (sourceNumber.equals(dimOrFieldNum)) {
					delProperty.add(e);
				}
			}
		});
		return delProperty;
	}

	protected String getViewNumber(Long viewId) {
		// A null id gives null without a lookup.
		if(IDUtils.isNull(viewId)) {
			return null;
		}
		ViewBean view = getTemplateMemberService().getView(viewId);
		return null!=view?view.getNumber():null;
	}
	

	protected Long getMemberF7ViewId(String f7Key) {
		// Reads the view id stored under the F7 key followed by viewId.
		Long viewId = IDUtils.toLong(getPageCache().get(f7Key+"viewId"));
		return viewId;
	}
	/**
	 * 根据数据区域的浮动设置、关联取数设置及sheet数量确定模板展示类型
	 */
	protected String getTemplateShowType(ISheetManager sm) {
		
		// Priority: any float area gives FIX_FLOAT, else any relation area FIX_RELA, else any area
		// FIX. With no areas, more than one sheet gives MULTI_SHEET and otherwise ONLY_TABLE.
		// Example: two areas, one floating and one relation, give FIX_FLOAT.
		TemplateShowTypeEnum type = TemplateShowTypeEnum.ONLY_TABLE;
		int areaCount = sm.getAreaRanges().size();
		int floatCount = 0;
		int relationCount = 0;
		for (IDataAreaSetting areaSetting : sm.getAreaRanges()) {
			if (FloatTypeEnum.NONE != areaSetting.getFloatOnWhere()) {
				floatCount++; 
			}

			if (areaSetting.isRelation()) {
				relationCount++; 
			}
		}
		if(floatCount ==0  && relationCount ==0 && areaCount > 0){
			type = TemplateShowTypeEnum.FIX;
		}else if(floatCount > 0 ) { 
			type = TemplateShowTypeEnum.FIX_FLOAT;
		}else if(relationCount > 0) {
			type = TemplateShowTypeEnum.FIX_RELA; 
		}else if (getMultiSheetTemplateModel().getSheetNames().size() > 1) { 
			type = TemplateShowTypeEnum.MULTI_SHEET;
		}
		
		return type.getValue();
	}

	protected void writeSaveLog(T template, boolean isAdd) {
		// Writes an add or update operation log with the template number.
		TemplateVersionHelper.formatVersionNumber(template.getVersionNumber());

		OperationTypeEnum op = isAdd ? OperationTypeEnum.ADD : OperationTypeEnum.UPDATE;
		// 生成操作记录
		OperationLogUtil.writeLog(getBizAppId(), template.getDataEntityNumber(), (IOperationTypeInfo) op,
				OperationMsgUtil.getSaveSucTipWithNumber(template.getNumber()), getModelId());
	}

	@Override
	public void updateFormula(Object formulaJson) {
		// Caches only when the helper reports a change.
		boolean isupdate = SpreadJsonHelper.updateFormula(formulaJson, getSheetManager());
		if (isupdate) {
			cacheSheetManager();
		}

	}

	protected boolean hasReportRecord() {
		// This base version reports no records; subclasses override it to protect areas once
		// report records exist.
		return false;
	}

	protected void checkHasReportRecord() {
		if (hasReportRecord()) {
			throw new KDBizException(ResManager.loadKDString("已存在报表记录，不允许新增删除数据区域或修改行列维设置。",
					"AbstractTemplateProcessPlugin_47", "epm-emr-formplugin"));
		}
	}

	public BizModelBean getRelationModel(Long bizModelId) {
		return getModelCache().getBizModelById(bizModelId);
	}

	public BizModelBean getRelationModel(String bizModelNum) {
		return getModelCache().getBizModelByNum(bizModelNum);
	}

	private Map<String, BizModelFieldBean> getFieldBeanMap(BizModelBean modelBean) {
		return RelationModelBeanProvider.getFieldBeanMap(modelBean);
	}

	private List<String> getColFields(BizModelBean modelBean) {
		return RelationModelBeanProvider.getFieldNums(modelBean);
	}

	private void showComponentView() {
		// The component area is the selection when no area floats, ALL otherwise. A disclosure
		// model must exist for this model, and a never-saved template with changes is refused.
		String area = regexFloatAreaSimple() ? getSpreadSelector().getRect() : "ALL";
		Long fidmmodelId = getFidmModel();
		if (Objects.isNull(fidmmodelId)) {
			getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。","AbstractTemplateProcessPlugin_59","epm-emr-formplugin", new Object[0]));
			return;
		}

		if(!isSavedTemplate() && isDataChanged()) {
			getView().showTipNotification(ResManager.loadKDString("当前报表模板尚未保存，请先保存后再重试。",
					"AbstractTemplateProcessPlugin_62", "epm-emr-formplugin", new Object[0]));
			return;
		}

		TemplateInfo templateInfo = getTemplateBaseInfo().cloneBaseInfo();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("组件基本信息", "AbstractTemplateProcessPlugin_60", "epm-emr-formplugin"));
		formShowParameter.setFormId("emr_component_info");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("template", templateInfo.getId());
		formShowParameter.setCustomParam("templatename", templateInfo.getNameString());
		formShowParameter.setCustomParam("group", templateInfo.getGroup());
		formShowParameter.setCustomParam("selectedarea", area);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("areaSetting", toByteSerialized(getSheetManager().getAreaRanges()));

		CloseCallBack closeCallBack = new CloseCallBack(this, "btn_component");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void handleComponentCloseCallBack(ClosedCallBackEvent cbe){
		if(cbe != null && "success".equals(cbe.getReturnData())) {
			getView().showSuccessNotification(ResManager.loadKDString("组件保存成功。",
					"AbstractTemplateProcessPlugin_63", "epm-emr-formplugin", new Object[0]));
		}
	}

	private Long getFidmModel() {
		// Looks up the disclosure model linked to this model; null when none exists.
		Long fidmModelId = null;
		QFilter filter = new QFilter("model", "=", getModelId());
		DynamicObject fidmModel = QueryServiceHelper.queryOne("fidm_model", "id,number,name", filter.toArray());
		if(fidmModel!=null){
			fidmModelId = fidmModel.getLong("id");
		}
		return fidmModelId;
	}

	private boolean regexFloatAreaSimple() {
		// True when no area has float infos, including when there are no areas.
		List<IDataAreaSetting> areaRanges = getSheetManager().getAreaRanges();
		if(CollectionUtils.isEmpty(areaRanges)){
			return true;
		}
		Optional<IDataAreaSetting> first = areaRanges.stream().filter(c -> CollectionUtils.isNotEmpty(c.getFloatInfos())).findFirst();
		if(first.isPresent()){
			return false;
		}
		return true;
	}

	private Boolean isSavedTemplate(){
		// Saved means an id exists and a record with that id is stored.
		return getTemplateBaseInfo()!= null && IDUtils.isNotNull(getTemplateBaseInfo().getId())
				&& QueryServiceHelper.exists(getTemplateBaseInfo().getDataEntityNumber(), getTemplateBaseInfo().getId());

	}

	public SpreadSelector getRowColSpreadSelector(boolean isRow){
		return getSpreadSelector(isRow?getRowSpreadKey():getColSpreadKey());
	}
	
	@Override
	public void showFormulaPanel(int row, int col) {
		// Empty formulas open the formula list; others are stripped of control characters and
		// parsed, and parse errors are shown. The cell position is kept under sfr and sfc for
		// handleCallBackFormula.
		Cell cell = getSheetManager().getSheet().getCell(row, col);
		String formula = cell.getFormula();
		if(kd.bos.util.StringUtils.isEmpty(formula)) {
			showFormulaList(formula);
		}else {
			try {
				formula = formula.replaceAll("\\p{C}", "");
				Expression e =  ExcelFormulaParserHelper.parse(formula);
				openFormulaEdit(e,formula);
			}catch (Exception ee) {
				getView().showErrorNotification(ee.getMessage());
			}
		}
		getPageCache().put("sfr", String.valueOf(row));
		getPageCache().put("sfc", String.valueOf(col));
	}
	
	
	public void openFormulaEdit(Expression e,String formula) {
		// Binary expressions, unknown functions and functions in the ignore list open the formula
		// list. A known function opens its guide form in edit mode, and any other expression opens
		// the list.
		if(e instanceof BinaryOperationExpr) {
			showFormulaList(formula);
		}else if(e instanceof FunctionExpr) {
			String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
			boolean exitformula = EmrFormulaConfig.getInstance().getFormulaList().stream()
					.anyMatch(f -> selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH)));
			// 下面的公式，无法设置参数
			if (!exitformula || FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
				showFormulaList(formula);
				return;
			}

			FormShowParameter parameter = new FormShowParameter();
			ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());

			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setStatus(OperationStatus.EDIT);
			parameter.setCustomParam("accttype", selectedNodeNumber);
			parameter.setCustomParam("KEY_MODEL_ID", getModelId());
			parameter.setCustomParam("formula_dynamic_items", toByteSerialized(buildFormulaDynamicItems()));
			if (formula != null) {
				parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
			parameter.setCloseCallBack(closeCallBack);
			getView().showForm(parameter);
			
		}else {
			showFormulaList(formula);
		}
	}

	/**
	 * 显示公式
	 * 
	 * @param formula
	 */
	public void showFormulaList(String formula) {
		// The chosen formula returns under selectFormula.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("emr_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("txtadvance", formula);
		parameter.setCustomParam("formula_dynamic_items", toByteSerialized(buildFormulaDynamicItems()));
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	public Map<String, String> getPageDimInfoItems() {

		// Maps page dimension or relation field numbers to names across merged page entries. A
		// failure is logged and the names collected so far are returned.
		Map<String, String> map = new LinkedHashMap<>();
		try {

			Long modelId = getModelId();
			Map<String, IPageDimensionEntry> mergedPageEntries = getSheetManager().getMergedPageEntries(modelId);
			mergedPageEntries.forEach((k, pe) -> {
				// 关系字段取字段名称，否则取维度名称
				if (pe.isRelationField() && StringUtils.isNotEmpty(pe.getBizModelNum()) && StringUtils.isNotEmpty(pe.getNumber())) {
					BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(modelId,pe.getBizModelNum(), pe.getNumber());
					if (fieldBean != null) {
						map.put(fieldBean.getNumber(), fieldBean.getNameString());
						return;
					}
				}
				IDimension dimension = null;
				if ((dimension = pe.getDimension()) != null) {
					map.put(dimension.getNumber(), getModelCache().getDimension(dimension.getNumber()).getNameString());
				}
			});
		} catch (Exception e) {
			log.error("getPageDimInfoItems error", e);
		}
		return map;
	}

	protected Map<String, String> buildFormulaDynamicItems() {
		// Supplies page dimension names for GETPOVDIM.
		Map<String, String> formulaDynamicItems = new HashMap<>(4);
		// 数据来源获取页面维度
		formulaDynamicItems.put("getpovdim_pagediminfo", toByteSerialized(getPageDimInfoItems()));

		return formulaDynamicItems;
	}

	private void handleCallBackFormula(String returndata) {
		// returnFormula 中的取数公式
		Cell cell = getSheetManager().getSheet().getCell(getSelectorStartRow(), getSelectorStartCol());

		// Writes the formula into the cell remembered by showFormulaPanel, or the selected cell
		// when none is remembered. It then sends the formula to the client with undo support and
		// caches the sheet.
		if (getPageCache().get("sfr") != null) {
			int row = Integer.parseInt(getPageCache().get("sfr"));
			int col = Integer.parseInt(getPageCache().get("sfc"));
			cell = getSheetManager().getSheet().getCell(row, col);
		}
		cell.setFormula(returndata);
		// 回设公式
		Map<String, Object> formula = new HashMap<>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), Lists.newArrayList(formula));

		cacheSheetManager();
	}

}
