/*
 * Drives the report list page: a row of filter controls built at runtime from the selected
 * reporting scheme's dimensions, a left tree showing either main-dimension members or template
 * catalogs, and a bill list of report rows. The list reads temporary rows that are tagged with a
 * per-page group id. refreshListDeep rebuilds those rows by deleting and re-saving them in one
 * transaction, and pageRelease deletes them when the page closes. Selections, tree snapshots,
 * display types and pending confirmation data are shared through the page cache. The scheme id and
 * group id are memoised per thread. Status buttons, export, articulation check and report opening
 * all act on the rows selected in the list.
 */
package kd.epm.emr.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.PlatformBean;
import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.report.helper.ReportListHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.report.service.ReportListService;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.emr.common.constant.EmrFormConstant;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.emr.common.report.model.ReportStatusResponse;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.helper.ReportStatusHandler;
import kd.epm.emr.formplugin.workbench.page.WorkbenchReportListHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.member.f7.NewF7FuzzySearchListener;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

import org.jetbrains.annotations.Nullable;

/**
 * Adds tab selection and dynamic-page support to the filter controller; addPluginListeners
 * registers this instance for tab, tree, search, F7, toolbar and list-row events.
 */
public class ReportListPlugin extends ReportFilterCtrl implements TabSelectListener, DynamicPage {
	private static final Log logger = LogFactory.getLog(ReportListPlugin.class);

	/**
	 * Resolves the data model through the current view rather than any cached reference.
	 */
	@Override
	protected IDataModel getModel() {
		return this.getView().getModel();
	}

	/**
	 * 重写：生成UserMemoryBean
	 */
	@Override
	public UserMemoryBean initUserMemoryBean() {
		// A string custom parameter named report_list_open_param, when present, seeds the user
		// memory; the model ids it needs are supplied lazily through the model F7 parameter. When
		// there is no such parameter, or it yields null, the inherited bean is used and rptscheme
		// and dimvals are marked as its F7 fields.
		UserMemoryBean userMemoryBean = null;
		Object customParam = this.getFormCustomParam("report_list_open_param");
		if (customParam instanceof String) {
			logger.info("ReportListPlugin.initUserMemoryBean() customParam:{}", customParam);
			userMemoryBean = ReportListHelper.getUserMemoryBeanFromCustomParam((String) customParam,
					() -> getModelF7Param().getEffectiveModelIds());
		}
		if (userMemoryBean == null) {
			userMemoryBean = super.initUserMemoryBean();
			userMemoryBean.getProp().setF7Fields(Arrays.asList("rptscheme", "dimvals"));
		}
		return userMemoryBean;
	}

	/**
	 * For the rptscheme key, a remembered id survives only if a matching emr_rptscheme row still
	 * passes the model, status and read-write permission filter. Otherwise it is zeroed and
	 * replaced by the newest permitted scheme, which is written back into the bean as a linked
	 * value. The return value tells whether any scheme id remains. Other keys go to the inherited
	 * check.
	 */
	@Override
	public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean bean) {
		if ("rptscheme".equals(node.getControlKey())) {
			Long schemeId = IDUtils.toLong(value);
			//校验权限和存在性
			if (IDUtils.isNotNull(schemeId) && !QueryServiceHelper.exists("emr_rptscheme",
					new QFilter[] { new QFilter("id", "=", schemeId),
							this.getRptSchemeQFilter(this.getModelId(), DataPermTypeEnum.READ_WRITE) })) {
				schemeId = 0L;
			}
			// 默认报表方案
			if (IDUtils.isNull(schemeId)) {
				schemeId = this.getDefaultRptScheme(this.getModelId());
				bean.putLinkValue("rptscheme", schemeId);
			}
			return IDUtils.isNotNull(schemeId);
		}
		return super.beforeChangeUserMemoryKey(node, value, bean);
	}

	public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		// Reconciles the stored dimvals JSON with a newly chosen scheme so that remembered filter
		// values match the controls that scheme will produce.
		if ("rptscheme".equals(curNode.getControlKey())) {
			//获取剩余字段值并保存，保证和界面的一致性
			Long schemeId = IDUtils.toLong(value);
			if (IDUtils.isNotNull(schemeId)) {
				JSONObject json = bean.getSrcJson("dimvals");
				if (json == null) {
					json = new JSONObject();
				}
				boolean changed = false;
				// 获取报表方案维度
				LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(schemeId);
				int i = 0;
				for (Map.Entry<String, String> entry : map.entrySet()) {
					i++;
					String dimNumber = entry.getKey();
					Long mainDimId = this.getDimensionId(dimNumber);
					if (i == 1) {
						// Example: a stored view 7 with scheme views [3, 5] is replaced by 3. An
						// empty view list drops the key entirely.
						List<Long> rptSchemeViewList = EmrEditReportHelper.getRptSchemeViewList(mainDimId, schemeId, false, this.getModelId());
						if (!rptSchemeViewList.isEmpty()) {
							Long viewId = json.getLong(dimNumber);
							if (viewId == null || !rptSchemeViewList.contains(viewId)) {
								viewId = rptSchemeViewList.get(0);
								json.put(dimNumber, viewId);
								changed = true;
							}
						} else {
							json.remove(dimNumber);
							changed = true;
						}
					} else {
						// 构建工具栏维度成员最后选中值
						PermContext ctx = new EpbsPermContext(this.getModelId(), DataPermTypeEnum.READ_WRITE);
						Long membid = json.getLong(dimNumber);
						if (membid != null && membid != 0L) {
							MemberBean mb = EpbsThreadCache.findMemberBeanById(this.getModelId(), dimNumber, membid);
							if (mb != null) {
								if (!DimPermFactory.getInstance().check(ctx, dimNumber, mb.getId())) {
									membid = 0L;
								} else {
									//如果方案选择的范围中没有，也移除，因为方案已经变更
									Set<Long> schemeScope = ReportSchemeProvider.getSchemeScopeMembers(this.getModelId(), schemeId, dimNumber);
									if (schemeScope != null && !schemeScope.contains(membid)) {
										membid = 0L;
									}
								}
							}
						}
						// A missing key also lands here, so changed becomes true even when nothing
						// was removed. The JSON is then rewritten, which is harmless.
						if (membid == null || membid == 0L) {
							json.remove(dimNumber);
							changed = true;
						}
					}
				}
				// The JSON is replaced only when something changed. Tree caches are always
				// cleared, because the view may have moved. Both selected-node ids are then copied
				// from the JSON into the page cache, and may be null.
				if (changed) {
					bean.replaceJson("dimvals", json);
				}
				// 视图树要重新更新
				super.clearTreeCache();
				// 同步选中节点的缓存
				this.getPageCache().put(this.getSelIdCacheKey(false), json.getString(this.getSelIdCacheKey(false)));
				this.getPageCache().put(this.getSelIdCacheKey(true), json.getString(this.getSelIdCacheKey(true)));
			}
		}
	}

	protected void rebuildCustomControlAndTree() {
		// Rebuilds the filter row, the left tree and the entity tab title. Remembered values are
		// read only when a scheme is selected, so with no scheme the controls are built from an
		// empty map.
		Long schemeId = this.getSchemeId();
		// 获取报表方案维度
		LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(schemeId);
        // Collects dimension number to remembered member or view id; getUserMemoryDims fills it,
        // and setBaseDataCtrls reads it.
        Map<String, Long> dimMems=new HashMap<>(16);
		if (IDUtils.isNotNull(schemeId)) {
			// 优先获取前端传递的基础数据
			UserMemoryBean userMemoryBean = this.getUserMemoryBean();
			getUserMemoryDims(userMemoryBean, map, dimMems);
		}
		//清空条件控件：主体、视图属性--》初始化主体、视图属性--》初始化其它维度
		initBaseDataCtrls(map, dimMems);
		//构建页面左侧树
		this.buildLeftTree();
		//标签视图，设置属性显示
		String mainDim = this.getMainDim();
		// The entity tab page is relabelled with the main dimension's name; without a scheme, or
		// if the dimension is unknown, the old text stays.
		if (StringUtils.isNotBlank(mainDim)) {
			DimensionBean dimension = EpbsModelCacheHelper.get(this.getModelId()).getDimension(mainDim);
			if (dimension != null) {
				TabPage tabPage = (TabPage) this.getControl("tabpageap_entity");
				tabPage.setText(new LocaleString(dimension.getNameString()));
			}
		}
	}

	/**
	 * After the inherited visibility rules, the five status buttons are hidden together whenever
	 * the lock check returns a result. Otherwise their per-status visibility is restored from the
	 * page cache. With no scheme selected, no lock check runs, so the restore path is taken.
	 */
	@Override
	public void controlBtnVisible() {
		// 设置报表状态按钮权限：增加锁定判断，刷新列表时也控制一下
		super.controlBtnVisible();
		Set<String> btns = Sets.newHashSet(
			"btn_complete", "btn_weaving",
			"btn_commit", "btn_back",
			"btn_resetstatus");
		Long schemeId = this.getSchemeId();
		StatusResult statusResult = null;
		if (IDUtils.isNotNull(schemeId)) {
			//以下及获取维度包括货币维度，浮点
			Map<String, ReportRecordDimMember> reportRecordMemberMap = this.getReportRecordDimMemMap();
			// The lock check runs at scheme level, with zero for the three ids it takes after the
			// business domain and with the non-view filter members as the record's dimension
			// values.
			statusResult = new ReportLockService(this.getModelId(),
					ReportSchemeProvider.getBizDomainId(schemeId),
					0L, 0L, 0L,
					schemeId, reportRecordMemberMap).doEasyLockControl(true, false);
		}
		if (statusResult != null) {
			this.setVisible(false, btns.toArray(new String[0]));
		} else {
			resetStatusByKeys(this.getView(), this.getPageCache(), true, btns);
		}
	}

	/**
	 * Builds dimension number to selected member for every filter control except the view control
	 * (the one whose entity equals the metadata entity), skipping controls with nothing selected.
	 */
	private Map<String, ReportRecordDimMember> getReportRecordDimMemMap() {
		Map<String, ReportRecordDimMember> reportRecordMemberMap = new HashMap<>(16);
		// 获取维度和成员
		this.getReportListDimInfos().forEach((k, v) -> {
			// v.getEntity()!=ENTITY，没有成员和维度，货币浮点类型时有值
			if (!this.getMetaDataEntity().equals(v.getEntity())
					&& v.getDimMember() != null)
				reportRecordMemberMap.put(v.getDimNum(), v.getDimMember());
		});
		return reportRecordMemberMap;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// gainGroupId also creates and stores the group id in the page cache on first use, so
		// later list filters and temporary rows share one id.
		this.gainGroupId(); //必须在前面
		super.afterCreateNewData(e);
		//清空条件控件：主体、视图属性--》初始化主体、视图属性--》初始化其它维度
		//构建页面左侧树
		this.rebuildCustomControlAndTree();
		//更新复选框
		this.updateCheckBox("box_all");
		// 置空左侧交互流程
		WorkbenchReportListHelper.resetControl(this);
	}

	/**
	 * Copies non-zero remembered ids for each scheme dimension into dimMems. A value stored under
	 * the metadata-entity key then overwrites the main dimension's entry. The remembered tree
	 * selections are also pushed into the selection cache. Returns the JSON, or null when there is
	 * no bean.
	 */
	private JSONObject getUserMemoryDims(UserMemoryBean userMemoryBean, LinkedHashMap<String, String> map, Map<String, Long> dimMems) {
		if (userMemoryBean ==null) return null;
		JSONObject json = userMemoryBean.getSrcJson("dimvals");
		if (json != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				Long memId;
				if (IDUtils.isNotNull(memId = json.getLong(dimNumber))) {
					dimMems.put(dimNumber, memId);
				}
			}
			Long memId;
			if (IDUtils.isNotNull(memId = json.getLong(this.getMetaDataEntity()))) {
				dimMems.put(this.getMainDim(), memId);
			}

			// 缓存保存的左树最后选择项
			cacheSelByUserMemory(false, json);
			// 模板树最后选择项
			cacheSelByUserMemory(true, json);
		}
		return json;
	}

	/**
	 * Restores the remembered selected id and text of either the template tree or the entity tree
	 * into the selection cache.
	 */
	private void cacheSelByUserMemory(boolean isTemplate, JSONObject jsonObject) {
		this.updateSelectTreeCache(isTemplate, jsonObject.getString(this.getSelIdCacheKey(isTemplate)),
				jsonObject.getString(this.getSelTextCacheKey(isTemplate)));
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addPluginListeners();
	}

	/**
	 * Static controls get their listeners here; dynamically built filter controls are bound
	 * through initAreaValueOrListener on the current page. The list row listener is attached only
	 * when the bill list control exists.
	 */
	protected void addPluginListeners() {
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("box_all", "box_unweave", "box_complete", "box_back", "box_verify",
				"box_close", "box_commit", "searchbefore", "searchnext");
		this.addF7SelectListener(this, "rptscheme");
		this.addTreeNodeClickListener("treeviewap");
		this.addSearchEnterListener("search_box");
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
		this.initAreaValueOrListener(this.getPage(this.getView()), true);

		if (this.getControl("billlistap") != null) {
			BillList billList = this.getControl("billlistap");
			billList.addListRowClickListener(this);
		}
	}

	/**
	 * Nothing is added to the inherited row-click handling.
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Dynamic filter fields are recognised because their key is a sign in the cached
		// dimension-info map. Their key is rewritten to event_dim_f7 so that one switch branch
		// serves every such field, with the dimension number and sign carried in locals.
		String f7Key = event.getProperty().getName();
		Map<String, ReportAreaDimInfo> areaDimInfoMap = this.getReportListDimInfos();
		String dimNumber = "";
		String sign = "";
		if (MapUtils.isNotEmpty(areaDimInfoMap)) {
			Set<String> keySet = areaDimInfoMap.keySet();
			if (keySet.contains(f7Key)) {
				ReportAreaDimInfo reportAreaDimInfo = areaDimInfoMap.get(f7Key);
				if (reportAreaDimInfo != null) {
					dimNumber = reportAreaDimInfo.getDimNum();
					sign = reportAreaDimInfo.getSign();
				}
				f7Key = "event_dim_f7";
			}
		}
		// For rptscheme, only schemes passing the model, status and permission filter are offered.
		switch (f7Key) {
			case "rptscheme": {
				event.addCustomQFilter(this.getRptSchemeQFilter(this.getModelId(), DataPermTypeEnum.READ_WRITE));
				break;
			}
			case "event_dim_f7": {
				// The platform operation decides the handling. Typed lookups only get filters and
				// a fuzzy-search listener. A click or "show more" opens this plugin's own F7 or
				// view list and cancels the platform's selector. Any other operation falls through
				// unchanged.
				String methodName = PlatformBean.getOpMethod();
				String metaDataEntity = getMetaDataEntity();
				if ("getLookupList".equalsIgnoreCase(methodName)
						|| "setItemByNumber".equals(methodName)
						|| "setItemByIdFromClient".equals(methodName)) {//模糊搜索会弹出列表
					// A sign containing the metadata entity marks the main dimension's view
					// control, which lists views instead of members.
					if (!sign.contains(metaDataEntity)) {
						this.fillListShowParameter(event, dimNumber);
					} else {
						this.fillViewListShowParameter((ListShowParameter) event.getFormShowParameter(), dimNumber);
					}

				} else if ("click".equals(methodName) || "showMore".equals(methodName)) {
					if (!sign.contains(metaDataEntity)) {
						this.openF7(dimNumber);

					} else {
						this.showFormView(dimNumber);
					}
					event.setCancel(true);
				}
				break;
			}
			default:
		}
		// The inherited handler runs after this in every case, including when the event was
		// cancelled above.
		super.beforeF7Select(event);
	}

	/**
	 * Restricts schemes to the given model and to a status other than "2". When the permission
	 * helper returns a collection, schemes are also limited to those ids; a null result adds no id
	 * restriction.
	 */
	protected QFilter getRptSchemeQFilter(Long modelId, DataPermTypeEnum dataPermTypeEnum) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("status", "!=", "2"));
		Collection<Long> allBizRecords = ReportPermTreeHelper.getSchemesWithPerm(modelId, dataPermTypeEnum, null);
		if (allBizRecords != null) {
			filter.and("id", "in", allBizRecords);
		}
		return filter;
	}

	/**
	 * Prepares the member selector used by typed input. The remembered member and the scheme's
	 * member range are applied to a member F7 parameter first. Number or id lookups then add its
	 * list filter to the list query. Other lookups attach a fuzzy-search listener built from the
	 * same parameter to the edit control.
	 */
	public void fillListShowParameter(BeforeF7SelectEvent event, String dimNumber) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		BasedataEdit bs = (BasedataEdit) event.getSource();
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), dimNumber);
		this.setF7SelectId(dimNumber, f7Param);
		this.setF7Filter(dimNumber, f7Param);
        String methodName = PlatformBean.getOpMethod();
		if ("setItemByNumber".equals(methodName) || "setItemByIdFromClient".equals(methodName)) {//模糊搜索会弹出列表
			showParameter.getListFilterParameter().getQFilters().add(f7Param.listFilter().toFilter());
    	} else {
    		//模糊搜索事件
            NewF7FuzzySearchListener instance = NewF7FuzzySearchListener.getInstance(f7Param);
            bs.addBasedataFuzzySearchListener(instance);
    	}
	}

	/**
	 * Limits the view lookup list to the views the current scheme allows for the dimension.
	 */
	public void fillViewListShowParameter(ListShowParameter showParameter, String dimNumber) {
		Long mainDimId = this.getDimensionId(dimNumber);
		List<Long> rptSchemeViewList = EmrEditReportHelper.getRptSchemeViewList(mainDimId, this.getSchemeId(), false, this.getModelId());
		showParameter.getListFilterParameter()
				.setFilter(new QFilter("id", "in", rptSchemeViewList));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Each branch reacts to one kind of control. The dimension handler at the end runs for
		// every change, but returns at once unless the key is a dynamic filter sign.
		String key = e.getProperty().getName();
		//选中复选框要查询列表
		if (ReportListConstants.CHECKBOX_MAP.containsKey(key)) {
			this.updateCheckBox(key);
			this.refreshBillList();
		}
		//显示类型改变，只需要刷新树显示
		else if ("showorgtype1".equals(key)) {
			// Changing the display type only re-renders the tree. The new value is cached under
			// the active tab's key, so each tab keeps its own choice.
			this.cacheShowTypeEnumByTab(this.isEntityTab(), this.str4ShowTypeEnum((String) e.getChangeSet()[0].getNewValue()));
			this.refreshLeftTree();
		} else if ("model".equals(key) || "rptscheme".equals(key)) {
			// Clearing the model or scheme is undone inside beginInit and endInit, so putting the
			// old value back raises no further change event.
			if (e.getChangeSet()[0].getNewValue() == null) {
				this.getModel().beginInit();
				this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
				this.getModel().endInit();
			} else {
				this.rebuildCustomControlAndTree();
			}
		}
		else if ("range".equals(key)) {
			// A new range changes which entities count as selected, so the template tree, the list
			// (for the cached active template) and button visibility are refreshed in that order.
			this.initTemplateTree();
			this.refreshListDeep(this.getCacheDefault("templateActiveId", null));
			this.controlBtnVisible();
		}
		this.delaDimMemberChange(e);
	}

	/**
	 * 显示全选复选框
	 */
	protected void updateCheckBox(String key) {
		// Reads the changed box's value first. Writes happen inside beginInit and endInit so they
		// do not re-enter propertyChanged.
		boolean value = (boolean) this.getModel().getValue(key);
		this.getModel().beginInit();
		// box_all pushes its value onto every entry of the checkbox map, itself included.
		if ("box_all".equals(key)) {
			ReportListConstants.CHECKBOX_MAP.forEach((k, v) -> this.getModel().setValue(k, value));
		} else {
			// Any other box sets box_all to true only when all five statuses are ticked. Example:
			// unticking box_back while the other four are ticked sets box_all to false.
			boolean isCheckAll = (boolean) this.getModel().getValue("box_unweave")
					&& (boolean) this.getModel().getValue("box_weaving")
					&& (boolean) this.getModel().getValue("box_complete")
					&& (boolean) this.getModel().getValue("box_commit")
					&& (boolean) this.getModel().getValue("box_back");
			this.getModel().setValue("box_all", isCheckAll);
		}
		this.getModel().endInit();
		this.getView().updateView("reportstatus");
	}

	private long getDefaultRptScheme(long modelId) {
		// The result is memoised per thread and model. The newest permitted scheme is queried by
		// createtime descending with a limit of one. A model id of 0, or no permitted scheme,
		// yields 0.
		return (Long) ThreadCache.get(String.join("getDefaultRptScheme", "getDefaultRptScheme", "" + modelId), () -> {
			long rptSchemeId = 0L;
			if (modelId != 0) {
				//取最新创建的有权限方案
				DynamicObjectCollection query = QueryServiceHelper.query("emr_rptscheme", "id",
						this.getRptSchemeQFilter(modelId, DataPermTypeEnum.READ_WRITE).toArray(), "createtime desc", 1);
				if (CollectionUtils.isNotEmpty(query)) {
					rptSchemeId = query.get(0).getLong("id");
				}
			}
			return rptSchemeId;
		});
	}

	void initBaseDataCtrls(LinkedHashMap<String, String> map, Map<String, Long> dimMems) {
		// The cached dimension info is cleared before anything is built, so handlers running
		// during the rebuild see no stale controls.
		this.cacheReportListDimInfo(null);
		//根据动态视图维度字段清空控件，在根据方案维度重新构建
		Map<String, ReportAreaDimInfo> reportAreaDimInfoMap = new LinkedHashMap<>(16);
		// All dynamic controls go into one area mapped to the flexpanelap7 panel, which is made
		// visible first.
		this.setVisible(true, "flexpanelap7");
		//动态构造DynamicPage控件
		Page page = new Page();
		//清空控件集合
		page.getAreaList().clear();
		Area areaView = new Area("flexpanelap7");
		//构建控件
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
		int i = 0;
		// The index tells setBaseDataCtrls which entry is first; that entry becomes the view
		// control rather than a member control.
		for (Map.Entry<String, String> pair : map.entrySet()) {
            setBaseDataCtrls(dimMems, reportAreaDimInfoMap, areaView, emrModelCache, i, pair);
			i++;
		}
		// The new map is cached before the page is laid out, so listeners bound afterwards resolve
		// signs against it.
		this.cacheReportListDimInfo(reportAreaDimInfoMap);
		page.addArea(areaView);
		//布局 页签
		this.setPage(this.getView(), page, true);
		// The page is applied to the view and then rendered; only after that are listeners and
		// values bound with initAreaValueOrListener(page, false).
		page.updatePage(this.getView());
		//添加页面监听事件
		this.initAreaValueOrListener(page, false);
	}

	private boolean setBaseDataCtrls(Map<String, Long> dimMems, Map<String, ReportAreaDimInfo> reportAreaDimInfoMap, Area areaView, EmrModelCache emrModelCache, int i, Map.Entry<String, String> pair) {
        // A dimension without a dimension type gets no control.
        boolean flag = false;
        String key = pair.getKey();
		String name = this.getDimensionName(key, pair.getValue());
		StringBuilder builder = new StringBuilder();
		builder.append(name);
		DimensionBean dimension = emrModelCache.getDimension(key);
		DimTypeBean dimTypeBean = dimension.getDimType();
		if (dimTypeBean == null) return flag;
		String memberTreemodel = dimTypeBean.getMemberTreemodel();
		ReportAreaDimInfo areaDimInfo;
		// The first dimension's control selects a view. Its label gets a localised suffix, and its
		// tree model is switched to the metadata entity, which marks the control as the view
		// control. A remembered view id is wrapped in a member object holding only the id.
		if (i == 0) {
			// 第一个维度为主维度，控件选择其视图
			String view = ResManager.loadKDString("视图", "ReportListPlugin_1", "epm-emr-formplugin");
			builder.append(view);
			memberTreemodel = this.getMetaDataEntity();
			//这里entity先设置为视图，用来标识主体属性
			areaDimInfo = new ReportAreaDimInfo(key, "", pair.getValue(), memberTreemodel, false, false);
			Long viewId = dimMems.get(pair.getKey());
			if (IDUtils.isNotNull(viewId)) {
				ReportRecordDimMember dimMember = new ReportRecordDimMember();
				dimMember.setId(viewId);
				areaDimInfo.setDimMember(dimMember);
			} else {
				areaDimInfo.setDimMember(null);
			}
		} else {
			// Other dimensions keep their own tree model. A remembered member id is resolved
			// through the thread cache; an id that no longer resolves leaves the control empty.
			areaDimInfo = new ReportAreaDimInfo(key, "", pair.getValue(), memberTreemodel, false, false);
			// 根据自定义属性的成员ID获取成员,这里不需要换前缀
			if (dimMems != null && dimMems.containsKey(pair.getKey())) {
				MemberBean mb = EpbsThreadCache.findMemberBeanById(this.getModelId(),
						pair.getKey(), dimMems.get(pair.getKey()));
				if (mb == null) {
					areaDimInfo.setDimMember(null);
				} else {
					ReportRecordDimMember dimMember = ReportRecordDimMember.loadReportRecordDimMember(mb, this.getModelId());
					areaDimInfo.setDimMember(dimMember);
				}
			}
		}
        setBaseEditElement(reportAreaDimInfoMap, areaView, areaDimInfo, builder, memberTreemodel);
		return flag;
	}

    private void setBaseEditElement(Map<String, ReportAreaDimInfo> reportAreaDimInfoMap, Area areaView, ReportAreaDimInfo areaDimInfo, StringBuilder builder, String memberTreemodel) {
        // Every filter control is mandatory. Its info is stored under the element's sign, the same
        // key beforeF7Select and delaDimMemberChange later look up.
        String sign = areaDimInfo.getSign();
        BaseEditElement element = new BaseEditElement(builder.toString(), sign, memberTreemodel);
		element.setMustInput(true);
		// The style callback runs when the field is built. Firing update events makes value
		// changes reach propertyChanged. Quick-add is turned off, text is left-aligned at font
		// size 12, and the label width is cleared.
		element.setCustomStyle(f -> {
            int lengthData = builder.length() + 2;
            FieldAp newfilap = (FieldAp) f;
			newfilap.setQuickAddNew(false);
			newfilap.setFireUpdEvt(true);
			newfilap.setFieldTextAlign("left");
			newfilap.setTextAlign("left");
			newfilap.setAlignSelf("left");
			newfilap.setLabelWidth(new LocaleString());
			newfilap.setFieldFontSize(12);
			newfilap.setFontSize(12);
			newfilap.setLabelDirection("");
			// 设置默认外边距
			newfilap.setStyle(this.getDefaultStyle());
		});
        areaView.addElement(element);
        reportAreaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
    }

    /**
     * Top margin of 14px and bottom margin of 0px for every dynamic control.
     */
    private Style getDefaultStyle(){
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("14px");
        margin.setBottom("0px");
        style.setMargin(margin);
        return style;
    }

    private void refreshLeftTree() {
		// Rebuilds only the tree of the active tab, then reloads that tab's display-type value
		// into the combo.
		String activeTab = this.getActiveTab();
		if (Objects.equals(activeTab, "tabpageap_entity")) {
			this.initMainDimTree();
		} else if (Objects.equals(activeTab, "tabpageap_template")) {
			this.initTemplateTree();
		}
		this.loadShowTypeEnum(this.isEntityTab());
	}


	/**
	 * Example for number "1001" and name "HQ": NUMBER gives "1001", NUMNAME gives "1001 HQ". The
	 * SHOWNUMBER variants use the show number instead. Any other type falls back to the name.
	 */
	String getDisplayName(ShowTypeEnum typeEnum, MemberBean bean) {
		if (typeEnum.equals(ShowTypeEnum.NUMBER)) {
			return bean.getNumber();
		} else if (typeEnum.equals(ShowTypeEnum.NAME)) {
			return bean.getNameString();
		} else if (typeEnum.equals(ShowTypeEnum.NUMNAME)) {
			return bean.getNumber() + " " + bean.getNameString();
		} else if (typeEnum.equals(ShowTypeEnum.SHOWNUMBER)) {
			return bean.getShowNumber();
		} else if (typeEnum.equals(ShowTypeEnum.SHOWNUMBERNAME)) {
			return bean.getShowNumber() + " " + bean.getNameString();
		}
		return bean.getNameString();
	}

	/**
	 * 填充树节点信息
	 */
	void fillNode(TreeNode node, MemberBean bean, ShowTypeEnum typeEnum, Set<Long> filterNode) {
		// Recursively copies a member subtree into tree nodes. A null filter keeps every member. A
		// member missing from the filter leaves its node blank, which is why getFilterNode also
		// puts every ancestor of a matched member into the set.
		if (bean == null) {
			return;
		}
		if (filterNode == null || filterNode.contains(bean.getId())) {
			String name = this.getDisplayName(typeEnum, bean);
			node.setText(name);
			node.setId(bean.getId() + "");
			if (bean.getChildren() == null || bean.getChildren().isEmpty()) {
				node.setLeaf(true);
			} else {
				node.setLeaf(false);
				for (MemberBean child : bean.getChildren()) {
					TreeNode childNode = new TreeNode();
					childNode.setParentid(node.getId());
					this.fillNode(childNode, child, typeEnum, filterNode);
					// A child is still filled before this check, but it is attached only when it
					// passes the filter, so nothing beneath a filtered-out member is shown.
					if (filterNode == null || filterNode.contains(child.getId())) {
						node.addChild(childNode);
					}
				}
			}
		}
	}

	Tab getTab() {
		return this.getControl("tabap");
	}

	@Override
	protected String getActiveTab() {
		Tab tab = this.getTab();
		return tab.getCurrentTab();
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// The display type is loaded for the target tab before the tree is rebuilt, so the combo
		// matches the tree being drawn.
		String tabKey = tabSelectEvent.getTabKey();
		this.loadShowTypeEnum(Objects.equals(tabKey, "tabpageap_entity"));
		// 切换页签
		this.tabChange(tabKey);
	}

	private void tabChange(String tabKey) {
		// The range field applies only to the entity tree, so it is shown there and hidden on the
		// template tab.
		if (Objects.equals(tabKey, "tabpageap_entity")) {
			this.setVisible(true, "range");
			this.initMainDimTree();
		} else if (Objects.equals(tabKey, "tabpageap_template")) {
			// The template tree needs a scheme. Without one, an error is shown, the entity tab is
			// re-activated, and the method returns before the label is updated.
			Long schemeId = this.getSchemeId();
			if (schemeId == null || schemeId == 0L) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择编报方案。", "ReportListPlugin_2", "epm-emr-formplugin"));
				this.getTab().activeTab("tabpageap_entity");
				return;
			}
			this.setVisible(false, "range");
			this.initTemplateTree();
		} else {
			// An unknown tab key just empties the tree.
			TreeView treeView = this.getControl("treeviewap");
			treeView.deleteAllNodes();
		}
		this.setLabel();
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// Enter in the search box searches downward from the current node.
		String _text = evt.getText();
		this.searchTree(_text, true);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			// 状态更新
			case "btn_complete":
			case "btn_weaving":
			case "btn_commit":
			case "btn_back":
				this.updateReportStatus(itemKey);
				break;
			// 刷新
			case "btn_refresh":
				this.rebuildCustomControlAndTree();
				break;
			// 重置状态
			case "btn_resetstatus":
				this.resetStatus();
				break;
			// 钩稽检查
			case "btn_check":
				ArticulationCheckServiceHelper.checkUp(this, getPageCache(), getModelId(),
						getSchemeId(), getMainDim(), getMetaDataEntity());
				break;
			// 导出所选
			case "export_select":
				doExportBySelect();
				break;
			// 批量导出
			case "btn_batchexport":
				this.openBatchExportPage();
				break;
			// 报表记录
			case "btn_reportrecords":
				OpenReportEditHelper.showFormReportRecords(this.getView(), this.getModelId(),
						OpenReportEditHelper.getTemplateIds(this.getSelectedRows(), true));
				break;
			default:
		}
	}

	/**
	 * 批量导出
	 */
	private void openBatchExportPage() {
		// The page id combines this page's id, the export form id and the model id. Repeated
		// clicks therefore re-activate the same export page instead of opening another one.
		String pageId = this.getView().getPageId() + "emr_rptbatchexport" + this.getModelId();
		IFormView mainPageView = this.getView().getMainView();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView pageView = mainPageView.getView(pageId);
			pageView.activate();
			this.getView().sendFormAction(pageView);
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			// Selected rows are read without a tip, so the list is null when nothing is selected.
			List<DynamicObject> reportList = this.getSelectReports(this.getSelects(true), false);
			formShowParameter.setFormId("emr_rptbatchexport");
			ReportExportParamVO reportExportParamVO = ObjectConvertUtils.reportList2ReportExportParamVO(this.getModelId(), this.getSchemeId(), reportList, this.getModelCache());
			//传递勾选报表状态
			reportExportParamVO.setReportStatusEnums(this.getReportStatusEnums());
			// The export parameter travels as serialized bytes. It also carries the ticked report
			// statuses, so the export page matches the list filter.
			formShowParameter.setCustomParam("reportExportParam", this.toByteSerialized(reportExportParamVO));
			formShowParameter.setPageId(pageId);

			// The export page opens through the parent view when there is one, otherwise through
			// this view. The action is then sent to that view.
			IFormView parentView = this.getView().getParentView();
			if (parentView == null) {
				parentView = this.getView();
			}
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, getBizAppId());
			parentView.showForm(formShowParameter);
			this.getView().sendFormAction(parentView);
		}
	}

	private List<ReportStatusEnum> getReportStatusEnums() {
		// 勾选的报表状态
		List<ReportStatusEnum> reportStatus = new ArrayList<>(16);
		for (Map.Entry<String, ReportStatusEnum> entry : ReportListConstants.REPORTSTATUSMAP.entrySet()) {
			if((boolean)this.getModel().getValue(entry.getKey()) )
			reportStatus.add(entry.getValue());
		}
		return reportStatus;
	}

	public void doExportBySelect() {
		// The export task reports back through the export_select close callback, which
		// closedCallBack handles.
		List<DynamicObject> reportList = this.getSelectReports(this.getSelects(true), true);
		if (CollectionUtils.isNotEmpty(reportList)) {
			ExportTaskHelper.publishExportTaskBySelect(this.getView(), reportList,
					new CloseCallBack(this, "export_select"));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Only the callback_complete confirmation, raised by updateReportStatus, is handled here.
		String callBackId = e.getCallBackId();
		if ("callback_complete".equals(callBackId)) {
			this.doComplete(e);
		}
	}

	public void doComplete(MessageBoxClosedEvent e) {
		// Second half of marking reports complete; the selected reports, the first response and
		// its error messages were stored in the page cache before the confirmation.
		if (MessageBoxResult.Yes == e.getResult()) {
			List<DynamicObject> reports = (List<DynamicObject>) this.deSerializedBytes(this.getPageCache().get("callback_complete_alldyo"));
			ReportStatusResponse response = (ReportStatusResponse) this.deSerializedBytes(this.getPageCache().get("callback_complete_response"));
			if (CollectionUtils.isNotEmpty(reports) && response != null) {
				List<DynamicObject> notSaveDyo = new ArrayList<>(16);
				List<Long> recordIds = new ArrayList<>(16);
				Set<String> failReports = response.getFailReports();
				reports.forEach(d -> {
					// Reports that already failed in the first pass are skipped. The rest are
					// split into those without a saved report record and those with one, collected
					// by record id.
					if (failReports.contains(d.getString("id"))) return;
					Long id = ReportPostmanFactory.getId(d, "report");
					if (id == null || id == 0L) {
						notSaveDyo.add(d);
					} else {
						recordIds.add(id);
					}
				});
				// Empty records are created for the unsaved reports with the restored error
				// messages. The collected record ids are then marked COMPLETE, and results are
				// logged and shown.
				if (CollectionUtils.isNotEmpty(notSaveDyo)) {
					response.setErrorMessages((Map<String, String>) this.deSerializedBytes(this.getPageCache().get("callback_complete_errormessage")));
					notSaveDyo.forEach(d -> ReportStatusHandler.createEmptyRecord(d, recordIds, response, true));
					ReportStatusHandler.updateReportStatus(ReportStatusEnum.COMPLETE, recordIds);
					this.afterUpdateReportStatus("btn_complete", ReportStatusEnum.COMPLETE, reports, response);
				}
			}
		}
		// The three cached entries are removed whatever the answer, so a later confirmation never
		// reads stale data.
		this.getPageCache().remove("callback_complete_response");
		this.getPageCache().remove("callback_complete_alldyo");
		this.getPageCache().remove("callback_complete_errormessage");
	}

	private String getSelects(boolean isUpdateStatus) {
		// The status-update field set adds the template and main-member names, version, model,
		// template, business domain and scheme ids used by the status handler and the log. The
		// opening set adds only what is needed to open reports.
		return isUpdateStatus
				? String.join(",", ReportListConstants.ENTITY_KEYS) + ",report,template.number," +
					"template.name,maindimmem.number,maindimmem.name,template.versionnumber,model.id,template.id,template.group,template.businessdomain.id,rptscheme.id"
				: String.join(",", ReportListConstants.ENTITY_KEYS) + ",report,maindimmem.id,template.id,template.group,template.number";
	}

	public void updateReportStatus(String itemKey) {
		// The status is resolved from the toolbar key. Nothing happens when no row is selected,
		// because getSelectReports returns null and shows a tip.
		ReportStatusEnum statusEnum = ReportStatusEnum.getEnumByNumber(itemKey);
		List<DynamicObject> reports = this.getSelectReports(this.getSelects(true), true);
		if (CollectionUtils.isNotEmpty(reports)) {
			List<DynamicObject> notSaveDyo = new ArrayList<>(16);
			// The handler puts reports without a saved record into notSaveDyo. Those need explicit
			// confirmation before being marked complete.
			ReportStatusResponse response = ReportStatusHandler.updateReportStatus(reports, statusEnum, true, false, notSaveDyo);

			// Each pending report is listed as “member，template name template number” in the
			// confirmation. The full state is serialized into the page cache so that doComplete
			// can finish after the user answers.
			if (CollectionUtils.isNotEmpty(notSaveDyo)) {
				List<String> messages = new ArrayList<>(16);
				notSaveDyo.forEach(d -> {
					StringBuilder sb = new StringBuilder();
					sb.append("“");
					sb.append(String.join("，", ReportStatusHandler.getMainDimMemberNameFromRecord(d),
							String.join(" ", d.getString("template.name"), d.getString("template.number"))));
					sb.append("”");
					messages.add(sb.toString());
				});
				this.getPageCache().put("callback_complete_response", this.toByteSerialized(response));
				this.getPageCache().put("callback_complete_alldyo", this.toByteSerialized(reports));
				this.getPageCache().put("callback_complete_errormessage", this.toByteSerialized(response.getErrorMessages()));
				this.getView().showConfirm(ResManager.loadKDString("是否将以下“未编制”状态的报表标记为“编制完成”？", "ReportListPlugin_3", "epm-emr-formplugin"),
						String.join("\n", messages),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callback_complete"));
				return;
			}
			// When every report already had a record, results are logged and shown at once.
			this.afterUpdateReportStatus(itemKey, statusEnum, reports, response);
		}
	}

	public void afterUpdateReportStatus(String itemKey, ReportStatusEnum statusEnum,
										List<DynamicObject> reports, ReportStatusResponse response) {
		// The operate message tuple gives the log operation name (p1) and the success text (p2).
		Tuple<MultiLangEnumBridge, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
		//记录成功id
		List<Object> successId = new ArrayList<>(16);

		EMROperationResult operationResult = new EMROperationResult();
		String rptSchemeNum = "";
		Object value = this.getModel().getValue("rptscheme");
		if (value instanceof DynamicObject) {
			rptSchemeNum = ((DynamicObject) value).getString("number");
		}
		// Every report gets a success-message entry keyed by its id. Ids listed in the failure set
		// are counted as failures, and all others go into successId, which feeds the failure count
		// shown later.
		for (DynamicObject d : reports) {
			String mainDimMember = d.getString("maindimmem.number");
			String temName = d.getString("template.name");
			String versionNum = TemplateVersionHelper.formatVersionNumber(d.getBigDecimal("template.versionnumber"));
			boolean isSuccess = true;
			operationResult.putSuccessMsgMap(d.getString("id"),
				String.join(" ", d.getString("maindimmem.name"), temName, versionNum));
			if (response.getFailReports().contains(d.getString("id"))) {
				isSuccess = false;
			} else {
				successId.add(d.getString("id"));
			}
			// The log records the scheme number with the main member number, the result, and the
			// template number with its formatted version.
			this.writeLog(ReportPostmanFactory.getId(d, "maindimmem"), 
				String.join(" ", rptSchemeNum, mainDimMember),
				new OperationTypeInfo(itemKey,(MultiLangEnumBridge)tuple.p1), isSuccess, 
				String.join(" ", d.getString("template.number"), versionNum));
		}
		//这里刷新全部的
		this.refreshListDeep(null);
		// The whole list is rebuilt before the result is shown, so changed statuses appear at
		// once.
		this.showOperationMultiResult(response, operationResult, statusEnum, reports.size(), successId);
	}

	/**
	 * 批量操作结果提示
	 */
	public void showOperationMultiResult(ReportStatusResponse response, EMROperationResult operationResult, ReportStatusEnum statusEnum, int total, List<Object> successId) {
		// With no error messages, only the success text is shown. Otherwise each message becomes
		// an error entry keyed by report id.
		Tuple<MultiLangEnumBridge, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
		if (MapUtils.isEmpty(response.getErrorMessages())) {
			this.getView().showSuccessNotification(tuple.p2);
		} else {
			response.getErrorMessages().forEach((k, v) -> {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setPkValue(k);
				errorInfo.setTitle(tuple.p1.loadKDString());
				errorInfo.setMessage(v);
				errorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(errorInfo);
			});
			// The failure count is total minus successes. Example: 5 reports with 3 successes show
			// 2 failures.
			operationResult.setBillCount(total);
			operationResult.setSuccessPkIds(successId);
			ShowOperationMsgHelper.showOperationResultMulti(operationResult, tuple.p1.loadKDString(),
					this.getView(), null, total - successId.size(), 5);
		}
	}

	protected void writeLog(long entityId, String mainDimMember, OperationTypeInfo opName, boolean isSuccess, String templateMessage) {
		// Builds either the success or the failure message from the member text, the other filter
		// members and the template text, then writes it under the given operation.
		String recordMemssage = this.getReportRecordMemssage(entityId);
		MultiLangEnumBridge opDesc = isSuccess
				? new MultiLangEnumBridge("%1$s %2$s【%3$s】报表操作成功。", "ReportListPlugin_4", "epm-emr-formplugin", new Object[] { mainDimMember, recordMemssage, templateMessage })
				: new MultiLangEnumBridge("%1$s %2$s【%3$s】报表操作失败。", "ReportListPlugin_5", "epm-emr-formplugin", new Object[] { mainDimMember, recordMemssage, templateMessage });
		this.writeLog(opName, opDesc);
	}

	protected String getReportRecordMemssage(long entityId) {
		// Lists the selected members of every filter control except the view control, each
		// followed by a space and in the cached map's order.
		StringBuilder builder = new StringBuilder();
		Map<String, ReportAreaDimInfo> areaDimInfoMap = this.getReportListDimInfos();
		String metaDataEntity = this.getMetaDataEntity();
		if (MapUtils.isNotEmpty(areaDimInfoMap)) {
			Set<String> dims = DCLogicHelper.getDimsByDimType(this.getModelId(), DimTypeEnum.Currency);

			areaDimInfoMap.entrySet().stream().filter(entry -> !entry.getKey().contains(metaDataEntity))
					.forEach(c -> {
						ReportAreaDimInfo value = c.getValue();
						if (value != null && value.getDimMember() != null) {
							String memNum = value.getDimMember().getNumber();
							// A currency-type member numbered "DC" is replaced by the default
							// currency number of the entity given by entityId, or "CNY" when the
							// entity has none. Example: Currency=DC and Scenario=Actual, for an
							// entity whose default currency is USD, give "USD Actual ".
							if (dims.contains(value.getDimNum())
								&& "DC".equals(value.getDimMember().getNumber()) ) {
								String mainDImNum = ReportSchemeProvider.getMainDImNum(this.getSchemeId());
								MemberBean memberBean = EpbsThreadCache.findMemberBeanById(this.getModelId(), mainDImNum, entityId);
								if (memberBean != null) {
									MemberBean currencyBean = memberBean.getBaseMemberBean().getDefCurrencyBean();
									if (currencyBean != null) {
										memNum = currencyBean.getNumber();
									} else {
										memNum = "CNY";
									}
								}
							}
							builder.append(memNum).append(" ");
						}
					});
		}
		return builder.toString();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Routes the previous and next buttons of the tree search; other click keys are left to
		// the inherited handler.
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
			case "searchbefore":
				this.click_TreeSearchUp(evt);
				break;
			case "searchnext":
				this.click_TreeSearchDown(evt);
				break;
			default:
				break;
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Stores the clicked node as the current tree's selection. The node text is read from the
		// tree state's focus node, or is empty.
		boolean isTemplate = this.isTemplateTab();
		String nodeName = (String) ((TreeView) evt.getSource()).getTreeState().getFocusNode()
				.getOrDefault("text", "");
		Object nodeId = evt.getNodeId();
		this.updateSelectTreeCache(isTemplate, nodeId + "", nodeName);
		// The template list depends on the selected entity, so a click in the entity tree rebuilds
		// the template tree.
		if (!isTemplate) {
			//更新另一个树节点的节点
			this.initTemplateTree();
		}
		this.setLabel();
		// On the template tab the clicked node is the template to list. Otherwise null lets
		// refreshListDeep fall back to the cached or first template.
		this.refreshListDeep(isTemplate ? (nodeId + "") : null);
	}

	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		evt.getNodeId();
	}

	protected void refreshBillList() {
		// Applies the group and status filter and the shared ordering. The old selection is
		// cleared so that status actions cannot act on rows hidden by the new filter. Counts are
		// recomputed after the refresh.
		BillList billList = this.getControl("billlistap");
		QFilter filter = this.getBillListFilter();
		billList.setFilter(filter);
		billList.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(false));
		billList.clearSelection();
		billList.refresh();
		//勾选更新，或选择模板后更新状态后：刷新状态总数和列表标题
		this.initCheckboxLabelCount();
	}

	QFilter getBillListFilter() {
		// The group id limits the list to the temporary rows this page wrote; the ticked statuses
		// narrow it further.
		QFilter filter = new QFilter("groupid", "=", this.gainGroupId());
		//勾选的状态
		QFilter checkedStatus = this.getCheckedStatus();
		if (checkedStatus != null) {
			filter.and(checkedStatus);
		}
		return filter;
	}

	/**
	 * Computed on first call and reused by later calls on the same instance.
	 */
	private Map<Long, Collection<Long>> templatesFilteredByCommonPage = null;
	/**
	 * 编报界面-左边条件控件过滤之后的适用表模板列表
	 */
	public Map<Long, Collection<Long>> getTemplatesFilteredByCommonPage() {
		// Applicable templates are keyed by a long, after filtering by the selected main-dimension
		// members, the other filter members and the current scheme.
		if (templatesFilteredByCommonPage == null) {
			templatesFilteredByCommonPage = ReportSchemeProvider.getTemplatesFilteredByCommonPage(this.getSelectedMainDimIds(),
					this.getCurrentDimMemFilter(), this.getSchemeId(), false);
		}
		return templatesFilteredByCommonPage;
	}

	/**
	 * 获取条件界面当前的除主体外的维度成员
	 */
	public Map<Long, Long> getCurrentDimMemFilter() {
		// Maps dimension id to member id for each filter control with a selection. The view
		// control carries the main dimension's number, so the check below skips it together with
		// the main dimension itself.
		Map<Long, Long> dimMemMap = new HashMap<>(16);
		Map<String, ReportAreaDimInfo> infoMap= this.getReportListDimInfos();
		String mainDim = this.getMainDim();
		infoMap.forEach((k, v) -> {
			if (v.getDimMember() != null) {
				//过滤组织维
				if (!mainDim.equals(v.getDimNum())) {
					dimMemMap.put(this.getModelCache().getDimension(v.getDimNum()).getId(), v.getDimMember().getId());
				}
			}
		});
		return dimMemMap;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The platform's own list query gets the same group and status filter and ordering as
		// refreshBillList.
		super.setFilter(e);
		e.getQFilters().add(this.getBillListFilter());
		e.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(false));
	}

	private boolean isEntityTab() {
		return Objects.equals("tabpageap_entity", this.getActiveTab());
	}

	// 将传入的字符串转化为ShowTypeEnum
	private ShowTypeEnum str4ShowTypeEnum(String showType) {
		// An empty value yields null; cacheShowTypeEnumByTab then removes the cached entry, so the
		// NUMNAME default applies again.
		ShowTypeEnum showTypeEnum = null;
		if (StringUtils.isNotEmpty(showType)) {
			showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType);
		}
		return showTypeEnum;
	}

	protected ShowTypeEnum getShowTypeEnum(boolean isEntity) {
		// NUMNAME applies when the tab has no cached display type.
		ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
		String showType = this.getPageCache().get(this.getShowTypeCacheKey(isEntity));
		if(StringUtils.isNotEmpty(showType)) {
			showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType);
		}
		return showTypeEnum;
	}

	private String getShowTypeCacheKey(boolean isEntity) {
		// Each tab caches its display type under its own key.
		return isEntity?"entity_show_type":"template_show_type";
	}

	protected void cacheShowTypeEnumByTab(boolean isEntity, ShowTypeEnum typeEnum) {
		String cacheKey = this.getShowTypeCacheKey(isEntity);
		if (typeEnum == null) {
			this.getPageCache().remove(cacheKey);
		} else {
			this.getPageCache().put(cacheKey, typeEnum.getValue());
		}
	}


	protected void loadShowTypeEnum(boolean isEntity) {
		// The value is written inside beginInit and endInit so that loading it does not trigger
		// the showorgtype1 branch of propertyChanged.
		this.getModel().beginInit();
		this.getModel().setValue("showorgtype1", this.getShowTypeEnum(isEntity).getValue());
		this.getModel().endInit();
		this.getView().updateView("showorgtype1");
	}

	@Override
	protected boolean initMainDimTree() {
		// The tree is emptied first, so every early return leaves it blank.
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		treeView.deleteAllNodes();
		String mainDim = this.getMainDim();
		if (mainDim == null) {
			return false;
		}
		treeView.setRootVisible(true);
		//取条件控件中选中的视图ID
		Long viewId = this.getViewId();
		// The root comes from the view chosen in the filter row, so a missing view ends the build
		// with an error notification.
		if (viewId == null || viewId == 0L) {
			this.getView().showErrorNotification(ResManager.loadKDString("视图为空。", "ReportListPlugin_6", "epm-emr-formplugin"));
			return false;
		}
		DimensionBean entity = this.getModelCache().getDimension(mainDim);
		if (entity == null) {
			return false;
		}
		ViewBean viewBean = this.getModelCache().getViewById(viewId);
		TreeNode node = null;
		if (viewBean != null) {
			EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), entity.getId());
			if (epbsMemberCache == null) {
				return false;
			}
			MemberBean rootMember = epbsMemberCache.getRootMember(viewBean.getId());
			ShowTypeEnum showTypeEnum = this.getShowTypeEnum(true);
			node = new TreeNode();
			// Non-admins see the members they may read and write, intersected with the scheme's
			// scope when one exists. Admins see only the scope. No scope and no permission list
			// means no filtering. getFilterNode removes the ids it matches from the set it is
			// given.
			PermContext ctx = new EpbsPermContext(this.getModelId(), DataPermTypeEnum.READ_WRITE);
			Set<Long> scopeMembIds = ReportSchemeProvider.getSchemeScopeMembers(this.getModelId(), this.getSchemeId(), mainDim);
			if (!ctx.isAdmin()) {
				ctx.setViewId(viewBean.getId());
				Set<Long> allMembIds = (Set<Long>) DimPermFactory.getInstance().getAllMembIds(ctx, entity.getNumber());
				if (allMembIds != null) {
					if (scopeMembIds != null) {
						allMembIds.retainAll(scopeMembIds);
					}
					this.fillNode(node, rootMember, showTypeEnum, this.getFilterNode(rootMember, allMembIds));
				} else {
					this.fillNode(node, rootMember, showTypeEnum, scopeMembIds == null ? null : this.getFilterNode(rootMember, scopeMembIds));
				}
			} else {
				this.fillNode(node, rootMember, showTypeEnum, scopeMembIds == null ? null: this.getFilterNode(rootMember, scopeMembIds));
			}
			// A blank root id means the root member was filtered out, so there is no tree. The
			// node is drawn only when a selectable node is found and the template tab is not
			// active.
			if (StringUtils.isNotBlank(node.getId())) {
				TreeNode selectTreeNode = this.updateSelectTreeNode(false, node);
				if (selectTreeNode != null) {
					if (!this.isTemplateTab()) {
						treeView.addNode(node);
						treeView.focusNode(selectTreeNode);
						treeView.expand(selectTreeNode.getId());
					}
				}
			} else {
				node = null;
			}
		}
		// The root is cached even when null, so tree search uses the same data as the view.
		F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "MAINDIM_TREE", node);
		return node != null;
	}

	@Nullable
	protected String getMainDim() {
		// Null when no scheme is selected; otherwise the scheme's main dimension number.
		Long rptId = this.getSchemeId();
		if (IDUtils.isNull(rptId)) {
			return null;
		}
		return ReportSchemeProvider.getMainDImNum(rptId);
	}

	@Override
	protected void initTemplateTree() {
		// The tree view is cleared only on the template tab. On the entity tab this still runs to
		// refresh the cached template tree and its selection without drawing it.
		TreeView treeView = this.getControl("treeviewap");
		boolean isTemplateTab = this.isTemplateTab();
		if (isTemplateTab) {
			treeView.deleteAllNodes();
		}
		Long rptId = this.getSchemeId();
		// Without a scheme, or later without any templates, the cached template selection is
		// cleared so the list shows nothing.
		if (rptId == null || rptId == 0L) {
			this.updateSelectTreeCache(true, null, null);
			return;
		}
		QFilter filter = new QFilter("model", "=", this.getModelId()).and("status", "=", "1");
        Set<Long> templateIds = new HashSet<>(16);
        // The applicable template ids from every group are merged into one set, which the
        // workbench helper may narrow further.
        Map<Long, Collection<Long>> templateMap = getTemplatesFilteredByCommonPage();
        for (Map.Entry<Long, Collection<Long>> item : templateMap.entrySet()) {
			templateIds.addAll(item.getValue());
        }
		WorkbenchReportListHelper.filterReportTemplates(this, templateIds);
        if (CollectionUtils.isEmpty(templateIds)) {
            this.updateSelectTreeCache(true, null, null);
            return;
        }
        filter.and("id", "in", templateIds);

        Set<String> catalogNums = new HashSet<>(16);
        QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.longnumber",
                filter.toArray()).forEach(e -> {
            if (e.getString("templatecatalog.longnumber") != null){
                // Each catalog long number is split on dots so that every ancestor catalog is
                // included. Example: "A.A01.A0101" adds A, A01 and A0101.
                for (String number: e.getString("templatecatalog.longnumber").split("\\.")) {
                    catalogNums.add(number);
                }
            }
        });
		WorkbenchReportListHelper.filterReportTemplateCates(this, catalogNums);

		// Catalogs are limited by number to those ancestors, and template entities to the
		// applicable ids with status "1". Nodes are ordered by sequence and labelled with the
		// template tab's display type.
		QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("number", "in", catalogNums);
        QFilter entityQfilter = new QFilter("model", "=", this.getModelId()).and("id", "in", templateIds)
                .and("status", "=", "1");
		TplTreeF7PermContext tplTreeContext = new TplTreeF7PermContext("emr_templatecatalog");
		tplTreeContext.setPermCxt(this.getModelId(), "tplentity");
		tplTreeContext.setOrderby("sequence");
		tplTreeContext.setTplEntityNumber("emr_templateentity");
		tplTreeContext.setqFilters(qFilter.toArray());
        tplTreeContext.setQBillFilters(entityQfilter);
		tplTreeContext.setShowTypeEnum(this.getShowTypeEnum(false));
		AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(treeView, this.getModelId(), "",
				"emr_templatecatalog", "emr_templateentity", false, DataPermTypeEnum.READ_WRITE,
				tplTreeContext, EmrCatalogTypeEnum.TEMPLATECATALOG.getName(), false);
		// Nodes are cached and the selection is resolved against the built root in every case; the
		// tree is drawn and focused only on the template tab.
		treeBuilder.createTreeNode2Cache(treeView);
		TreeNode selectTreeNode = this.updateSelectTreeNode(true, treeBuilder.getRoot());
		if (isTemplateTab) {
			treeBuilder.buildTree(treeView);
			//设置左树选中焦点
			if (selectTreeNode != null) {
				treeView.focusNode(selectTreeNode);
			}
		}

        // Cached for tree search and as the fallback template in refreshListDeep.
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), "TEMPLATE_TREE", treeBuilder.getRoot());
	}

	@Override
	public EmrModelCache getModelCache() {
		return EmrModelCacheHelper.get(this.getModelId());
	}

	protected Long getSchemeId() {
		// Memoised per thread under a fixed key; a failed read counts as no scheme and yields 0.
		return (Long) ThreadCache.get("rptscheme_id", () -> {
			try {
				return (Long) this.getModel().getValue("rptscheme_id");
			} catch (Exception ignore) {
				// 取值失败时视为未选方案
			}
			return 0L;
		});
	}

	/**
	 * 表模板列表分组id
	 */
	protected String gainGroupId() {
		// A 32-character UUID without dashes, created once per page and kept in the page cache
		// across requests. The thread cache avoids reading the page cache repeatedly.
		return (String) ThreadCache.get("groupid", () -> {
			String groupId = this.getPageCache().get("groupid");
			if (StringUtils.isEmpty(groupId)) {
				groupId = UUID.randomUUID().toString().replaceAll("-", "");
				this.getPageCache().put("groupid", groupId);
			}
			return groupId;
		});
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// A click on the template number opens the report instead of the platform's default link
		// handling.
		super.billListHyperLinkClick(args);
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if ("template_number".equals(fieldName)) {
			args.setCancel(true);
			this.openReport();
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// A double-click opens the selected reports instead of the default row action.
		evt.setCancel(true);
		this.openReport();
	}

	public void openReport() {
		List<DynamicObject> reportLists = this.getSelectReports(this.getSelects(false), true);
		if (CollectionUtils.isNotEmpty(reportLists)) {
			// On the entity tab the focused row's primary key is stored in the page cache before
			// opening, for use by the opening helper.
			boolean isTpl = "tabpageap_template".equals(this.getActiveTab());
			if (!isTpl) {
				//下面使用到
				OpenReportEditHelper.setSelectReportList(this.getPageCache(), this.getBillList().getFocusRowPkId());
			}
			OpenReportEditHelper.openReportByTab(this.getView(), this.getPageCache(), reportLists, isTpl, new CloseCallBack(this, "callback_close_report"));
        }
	}

	public List<DynamicObject> getSelectReports(String selectedFields, boolean isShowTips) {
		// Primary keys are taken in the list's selection order. Returns null rather than an empty
		// list when nothing is selected, and shows a tip only when asked.
		List<Long> ids = this.getBillList().getSelectedRows().stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
		//列表至少有一个选中
		if (CollectionUtils.isNotEmpty(ids)) {
			return this.getReportLists(ids, selectedFields);
		} else if (isShowTips) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择操作数据行。", "ReportListPlugin_8", "epm-emr-formplugin"));
		}
		return null;
	}

	List<DynamicObject> getReportLists(List<Long> ids, String selectedFields) {
		// A blank field list falls back to the entity keys.
		QFilter filter = new QFilter("id", "in", ids);
		if (StringUtils.isBlank(selectedFields)) {
			selectedFields = String.join(",", ReportListConstants.ENTITY_KEYS);
		}
		List<DynamicObject> dyos = new ArrayList<>(16);
		Map<Long, DynamicObject> dynamicObjectMap = QueryServiceHelper.query("emr_reportlistentity", selectedFields,
				filter.toArray()).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (e1, e2) -> e1));
		// The result follows the order of ids. An id with no row gives a null element, and
		// duplicate query rows keep the first.
		ids.forEach(id -> dyos.add(dynamicObjectMap.get(id)));
		return dyos;
	}

    void saveTemplatesToTemp(Long focusedNodeId) {
        // Builds the list parameters from the scheme, the cached selection, the range value and
        // the focused template. When none can be built, nothing is written.
        ReportFilterParamVO paramVO = EmrEditReportHelper.getReportFilterParamVO(this.getModelId(), this.getSchemeId(),
                this.getPageCache(), this.getMetaDataEntity(),
                (String) this.getModel().getValue("range"), focusedNodeId);
		if (paramVO == null) return;
		new ReportListService(paramVO).saveReportListData(this.gainGroupId());
    }

    void deleteTemplateByGroupId(String groupId) {
		// Removes every temporary list row tagged with the given group id, as a parameterized
		// statement on the EPM route.
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, groupId);
		DB.execute(EmrFormConstant.EPM_DBROUTE,
				"delete from t_emr_reportlist where fgroupid = ? ", params);
	}

	Label getLabel() {
		return this.getControl("templatelabel1");
	}

	QFilter getCheckedStatus() {
		// box_all adds every known status; any other ticked box adds its mapped status. The set
		// drops duplicates. With nothing ticked the in-list is empty and the list shows no rows.
		List<String> collect = new ArrayList<>(ReportListConstants.CHECKBOX_MAP.keySet());
		Set<String> checked = new HashSet<>();
		for (String c : collect) {
			boolean b = (Boolean) this.getModel().getValue(c);
			if (b) {
				if ("box_all".equals(c)) {
					checked.addAll(ReportStatusEnum.getAllStatus());
				} else {
					checked.add(ReportListConstants.CHECKBOX_MAP.get(c).p2);
				}
			}
		}
		return new QFilter("reportstatus", "in", checked);
	}

	/**
	 * 根据选中的复选记设置列表总数和状态个数
	 */
	void initCheckboxLabelCount() {
		// Counts every row of this page's group whatever boxes are ticked, so the labels show
		// totals per status.
		QFilter filter = new QFilter("groupid", "=", this.gainGroupId());
		DynamicObjectCollection query = QueryServiceHelper.query("emr_reportlistentity", "reportstatus",
				filter.toArray());
		Map<String, Integer> dic = new HashMap<>();
		// Every known status starts at zero so that its label shows "( 0 )". Rows with an unknown
		// status are counted but have no label.
		ReportStatusEnum.getAllStatus().forEach(x -> {
			dic.put(x, 0);
		});
		for (DynamicObject obj : query) {
			String status = obj.getString("reportstatus");
			Integer count = dic.getOrDefault(status, 0);
			dic.put(status, ++count);
		}
		((Label) this.getControl("lab_all")).setText("( " + Integer.toString(query.size()) + " )");
		ReportListConstants.CHECKBOX_MAP.values().forEach(k -> {
			if (dic.containsKey(k.p2)) {
				Integer v = dic.get(k.p2);
				Label label = this.getControl(k.p1);
				if (label != null) {
					label.setText("( " + Integer.toString(v) + " )");
				}
			}
		});
	}

	@Override
	public void pageRelease(EventObject e) {
		// Temporary rows are removed in a required transaction after the inherited release.
		super.pageRelease(e);
		//窗体关闭时清除该列表数据库中的数据
		TXUtils.required(tx -> this.deleteTemplateByGroupId(this.gainGroupId()));
	}

	Long getViewId() {
		//这里找视图中取
		Map<String, ReportAreaDimInfo> areaDimInfoMap = this.getReportListDimInfos();
		// The view id is the member id of the first control whose sign contains the metadata
		// entity, or 0 when that control is missing or empty.
		if (MapUtils.isNotEmpty(areaDimInfoMap)) {
			String metaDataEntity = this.getMetaDataEntity();
			Optional<String> first = areaDimInfoMap.keySet().stream().filter(key -> key.contains(metaDataEntity)).findFirst();
			if (first.isPresent()) {
				ReportAreaDimInfo areaDimInfo = areaDimInfoMap.get(first.get());
				if (areaDimInfo != null && areaDimInfo.getDimMember() != null) {
					return areaDimInfo.getDimMember().getId();
				}
			}
		}
		return 0L;
	}

	// 查找左树节点
	void click_TreeSearchUp(EventObject evt) {
		// Searches upward with the current search text; an empty box or a missing control does
		// nothing.
		Search search = this.getControl("search_box");
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			this.searchTree(search.getSearchKey(), false);
		}
	}

	// 查找左树节点
	void click_TreeSearchDown(EventObject evt) {
		// Searches downward with the current search text; an empty box or a missing control does
		// nothing.
		Search search = this.getControl("search_box");
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			this.searchTree(search.getSearchKey(), true);
		}
	}

	private void searchTree(String searchText, boolean isDown) {
		// Searching needs a scheme and a cached tree for the active tab; without either it does
		// nothing.
		if (IDUtils.isNull(this.getSchemeId())) {
			return;
		}
		String tree = this.getActiveTab().equals("tabpageap_entity") ? "MAINDIM_TREE" : "TEMPLATE_TREE";
		TreeNode root = (TreeNode) F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), tree);
		if (root == null) {
			return;
		}
		TreeQueryHelper treeQueryHelper = new TreeQueryHelper(root);
		boolean isTemplate = this.isTemplateTab();
		// The search starts from the cached selected node when there is one, otherwise from the
		// root.
		String focusedId = this.getPageCache().get(this.getSelIdCacheKey(isTemplate));
		if (StringUtils.isNotBlank(focusedId)) {
			TreeNode currNode = EmrEditReportHelper.getTreeNode(root, focusedId);
			treeQueryHelper.setCurrentNode(currNode);
		} else {
			treeQueryHelper.setCurrentNode(root);
		}
		TreeNode treeNode;
		if (isDown) {
			treeNode = treeQueryHelper.querySubtree(searchText);
		} else {
			treeNode = treeQueryHelper.queryUpwards(searchText);
		}
		// A match is focused, expanded and stored as the new selection, so the next search
		// continues from it.
		if (treeNode != null) {
			TreeView treeView = (TreeView) this.getControl("treeviewap");
			treeView.focusNode(treeNode);
			treeView.expand(treeNode.getId());
			this.updateSelectTreeCache(isTemplate, treeNode.getId(), treeNode.getText());
		}
	}

	public Collection<Long> getSelectedMainDimIds() {
		// Main-dimension members the list should cover, derived from the scheme, the cached
		// selection and the range value.
		return EmrEditReportHelper.getSelectEntityIds(this.getModelId(), this.getSchemeId(),
				this.getPageCache(), this.getMetaDataEntity(),
				(String) this.getModel().getValue("range"));
	}

	@Override
	protected void refreshListDeep(String templateId) {
		// The template falls back first to the cached active template, then to the root of the
		// cached template tree.
		if (StringUtils.isBlank(templateId)) {
			templateId = this.getPageCache().get("templateActiveId");
		}
		if (StringUtils.isBlank(templateId)) {
			TreeNode treeNode = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), "TEMPLATE_TREE");
			if (treeNode != null) {
				templateId = treeNode.getId();
			}
		}
		String templateId_final = templateId;
		// Deleting and re-saving happen in one transaction so that the list never sees a partial
		// set. Without a template or a scheme only the delete runs, which empties the list.
		TXUtils.required(tx -> {
			this.deleteTemplateByGroupId(this.gainGroupId());
			Long selTemplateId = IDUtils.toLong(templateId_final);
			if (IDUtils.isNotNull(selTemplateId) && IDUtils.isNotNull(this.getSchemeId())) {
				this.saveTemplatesToTemp(selTemplateId);
			}
		});
		this.refreshBillList();
	}

	/**
	 * 重置状态
	 */
	void resetStatus() {
		// Resets the selected reports; null is passed as the status so the result handling takes
		// its reset form.
		List<DynamicObject> reports = this.getSelectReports(this.getSelects(true), true);
		if (CollectionUtils.isNotEmpty(reports)) {
			ReportStatusResponse response = ReportStatusHandler.resetReportStatus(reports, true);
			this.afterUpdateReportStatus("btn_resetstatus", null, reports, response);
		}
	}

	/**
	 * 设置标签文本
	 */
	@Override
	protected void setLabel() {
		String tabKey = this.getActiveTab();
		// Each tab's label names the selection made in the other tree: the active template on the
		// entity tab and the active entity on the template tab.
		if (Objects.equals(tabKey, "tabpageap_entity")) {
			String tmp = ResManager.loadKDString("模板：", "ReportListPlugin_9", "epm-emr-formplugin");
			this.getLabel().setText(tmp + this.getCacheDefault("templateActiveName", ""));
		} else if (Objects.equals(tabKey, "tabpageap_template")) {
			String entity = ResManager.loadKDString("主体：", "ReportListPlugin_10", "epm-emr-formplugin");
			this.getLabel().setText(entity + this.getCacheDefault("entityActiveName", ""));
		}
	}

	@Override
	protected void openF7(String dimNumber) {
		// Opens a single-select member F7 with views enabled, the current member preselected and
		// the scheme's member range applied. The callback id is "custom|" plus the dimension
		// number.
		MemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), dimNumber);
		f7Param.setMultiSelect(false);
		f7Param.setEnableView(true);
		CloseCallBack callBack = new CloseCallBack(this, "custom|" + dimNumber);
		this.setF7SelectId(dimNumber, f7Param);
		this.setF7Filter(dimNumber, f7Param);
		MemberF7Utils.openF7(this.getView(), f7Param, callBack);
	}

	private void setF7Filter(String dimNumber, MemberF7Parameter f7Param) {
		// 成员范围取编报方案预置范围
		List<IDimensionMember> viewMemRanges = ReportSchemeProvider.getMemberRanges(this.getSchemeId(), dimNumber);
		// When the scheme presets member ranges, they set the selectable range and supply the
		// distinct view ids; otherwise the scheme's view ids for the dimension are used. Members
		// are then filtered by those views.
		List<Long> viewIds = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(viewMemRanges)) {
			f7Param.setSelectRange(SpreadMemberHelper.getF7SelectedRange(this.getModelId(), dimNumber, viewMemRanges));
			for (IDimensionMember vm : viewMemRanges) {
				if (!viewIds.contains(vm.getViewId())) {
					viewIds.add(vm.getViewId());
				}
			}
		} else {
			viewIds = EmrEditReportHelper.getViewIds(f7Param.getDimensionId(), this.getSchemeId(), this.getModelId());
		}
		f7Param.setViewFilterList(viewIds);
		// 按视图过滤成员
		f7Param.addCustomCommFilter(SpreadMemberHelper.getViewQFilter(viewIds));
	}

	private void setF7SelectId(String dimNumber, MemberF7Parameter f7Param) {
		// Preselects the member of the first filter control for the dimension, when that control
		// holds one.
		Map<String, ReportAreaDimInfo> areaDimInfoMap = this.getReportListDimInfos();
		if (MapUtils.isNotEmpty(areaDimInfoMap)) {
			List<ReportAreaDimInfo> collect = areaDimInfoMap.entrySet().stream()
					.filter(entry -> entry.getValue().getDimNum().equals(dimNumber))
					.map(entry -> entry.getValue()).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(collect)) {
				ReportAreaDimInfo areaDimInfo = collect.get(0);
				if (areaDimInfo != null && areaDimInfo.getDimMember() != null) {
					f7Param.setSelectId(areaDimInfo.getDimMember().getId());
				}
			}
		}
	}

	/**
	 * @param bean          根节点
	 * @param filterNodeSet 范围成员
	 * @return 树节点
	 * @description 获取过滤之后的树节点
	 */
	public Set<Long> getFilterNode(MemberBean bean, Set<Long> filterNodeSet) {
		// Returns every member of the subtree found in the given set, plus all their ancestors, so
		// that fillNode can reach them. The given set is consumed: found ids are removed. Example:
		// for tree R→A→B and set {B}, the result is {B, A, R} and the set becomes empty.
		Set<Long> returnSet = Sets.newHashSetWithExpectedSize(16);
		this.getFilterNode(bean, filterNodeSet, returnSet);
		return returnSet;
	}

	private void getFilterNode(MemberBean bean, Set<Long> filterNodeSet, Set<Long> returnSet) {
		// Stops as soon as the set is empty, so large trees are not walked after the last match.
		if (CollectionUtils.isEmpty(filterNodeSet)) {
			return;
		}
		if (bean == null) {
			return;
		}
		Long id = bean.getId();
		if (filterNodeSet.remove(id)) {
			returnSet.add(id);
			// When the parent is already in the result, its ancestors were added with it, so the
			// walk up is skipped.
			if (!returnSet.contains(bean.getParentId())) {
				returnSet.addAll(this.getParentNodeId(bean));
			}
		}
		if (bean.getChildren() == null || bean.getChildren().isEmpty()) {
			return;
		}
		for (MemberBean child : bean.getChildren()) {
			this.getFilterNode(child, filterNodeSet, returnSet);
		}
	}

	public Set<Long> getParentNodeId(MemberBean child) {
		// Walks parent links to the top and collects every ancestor id, excluding the member
		// itself.
		Set<Long> parentSet = Sets.newHashSetWithExpectedSize(16);
		MemberBean parent = child.getParent();
		while (parent != null) {
			parentSet.add(parent.getId());
			parent = parent.getParent();
		}
		return parentSet;
	}

	/**
	 * 打开指定维度dimNumber的视图F7
	 */
	public void showFormView(String dimNumber) {
		// Opens a modal 960×580 lookup list of the views the scheme allows for the dimension, with
		// the current view preselected. The selection comes back through the property_changed
		// callback.
		Long mainDimId = this.getDimensionId(dimNumber);
		List<Long> rptSchemeViewList = EmrEditReportHelper.getRptSchemeViewList(mainDimId, this.getSchemeId(), false, this.getModelId());
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_listf7");
		param.setBillFormId(this.getMetaDataEntity());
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
		param.setMultiSelect(false);
		ListFilterParameter listFilter = new ListFilterParameter();
		listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", rptSchemeViewList)));
		param.setListFilterParameter(listFilter);
        param.setSelectedRow(this.getViewId());
		param.setCloseCallBack(new CloseCallBack(this, "property_changed"));
		this.getView().showForm(param);
	}

	/**
	 * 维度成员变更时，更新缓存并刷新树和列表
	 */
	protected void delaDimMemberChange(PropertyChangedArgs e) {
		// Only dynamic filter controls have dimension info under their sign; any other property
		// returns here.
		String sign = e.getProperty().getName();
		ReportAreaDimInfo areaDimInfo = this.getReportListDimInfos().get(sign);
		if (areaDimInfo == null) {
			return;
		}
		String dimNum = areaDimInfo.getDimNum();

		if (StringUtils.isNotBlank(dimNum)) {
			DynamicObject memberDyo = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldMemberDyo = (DynamicObject) e.getChangeSet()[0].getOldValue();
			// Clearing a filter is undone: the old member id is written back without flagging the
			// data as changed, and the field is redrawn.
			if (memberDyo == null) {
				if (oldMemberDyo != null) {
					this.getModel().beginInit();
					this.getModel().setDataChanged(false);
					this.setValue(e.getProperty().getName(), oldMemberDyo.get("id"));
					this.getModel().endInit();
					this.getView().updateView(e.getProperty().getName());
				}
			} else {
				// Selecting the same object, or a member with the same id as the cached one,
				// changes nothing.
				if (oldMemberDyo == memberDyo) {
					return;
				}
				Map<String, ReportAreaDimInfo> areaDimInfoMap = this.getReportListDimInfos();
				Long id = memberDyo.getLong("id");
				String metaDataEntity = this.getMetaDataEntity();
				// For the view control only the view id is stored. It is remembered under the
				// metadata-entity key, the cache is rebound, and updateByProperty is called.
				if (sign.contains(metaDataEntity)) {
					if (areaDimInfo.getDimMember() != null && id.equals(areaDimInfo.getDimMember().getId())) {
						return;
					}
					ReportRecordDimMember dimMember = new ReportRecordDimMember();
					dimMember.setId(id);
					areaDimInfo.setDimMember(dimMember);
					areaDimInfoMap.put(sign, areaDimInfo);
					this.setUserMemory(this.getMetaDataEntity(), id + "");
					this.cacheReportListDimInfo(areaDimInfoMap);
					this.initAreaValueOrListener(this.getPage(this.getView()), false);
					// 主体换了，要刷新视图和显示维度的选择项
					this.updateByProperty();
				} else {
					if (areaDimInfo.getDimMember() != null
							&& id.equals(areaDimInfo.getDimMember().getId())) {
						return;
					}
					// For other dimensions the full member is loaded by its view number and
					// number. It is remembered under the dimension number and the control info is
					// cached again.
					ReportRecordDimMember dimMember = ReportRecordDimMember
							.loadReportRecordDimMember(EpbsThreadCache.findMemberBeanByNum(this.getModelId(), dimNum,
									memberDyo.getString("view.number"), memberDyo.getString("number")),
									this.getModelId());
					areaDimInfo.setDimMember(dimMember);
					areaDimInfoMap.put(sign, areaDimInfo);
					this.cacheReportListDimInfo(areaDimInfoMap);
					this.initAreaValueOrListener(this.getPage(this.getView()), false);

					this.setUserMemory(dimNum, dimMember.getId() + "");
					// The template tree is rebuilt only when every filter control holds a non-zero
					// member. Otherwise the template selection is cleared. The list is rebuilt in
					// either case.
					if (areaDimInfoMap != null && areaDimInfoMap.size() > 0
							&& areaDimInfoMap.values().stream().filter(value -> value.getDimMember() == null
							|| value.getDimMember().getId() == 0L).count() == 0L) {
						this.initTemplateTree();
						this.setLabel();
					} else {
						this.updateSelectTreeCache(true, null, null);
					}
					this.refreshListDeep(null);
				}
			}
		}
	}

	@Override
	public void updateReportList(Object returnData) {
		// The return data maps report-list row id to changed fields. An id of 0 triggers a full
		// rebuild of the temporary rows.
		super.updateReportList(returnData);
		if (returnData != null) {
			Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) returnData;
			Set<Long> ids = new HashSet<>(refleshRecords.size());
			refleshRecords.forEach((k, v) -> ids.add(k));
			if (CollectionUtils.isNotEmpty(ids)) {
				if (ids.stream().anyMatch(id -> 0 == id)) {
					this.refreshListDeep(null);
				} else {
					// Otherwise the cached rows are loaded, each given its changed fields, and
					// saved as emr_reportlistentity. The list is refreshed only when rows were
					// loaded.
					Map<Object, DynamicObject> reportLists = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
							"emr_reportlistentity");
					if (MapUtils.isNotEmpty(reportLists)) {
						//覆盖所有字段
						reportLists.forEach((k, v) -> {
							Map<String, Object> map = refleshRecords.get(k);
							if (MapUtils.isNotEmpty(map)) {
								map.forEach((k1, v1) -> v.set(k1, v1));
							}
						});
						DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_reportlistentity");
						BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportLists.values().toArray());
						this.refreshBillList();
					}
				}
			}
		}
	}
	/**
	 * For an articulation-check task, the JSON in taskinfo is parsed. A data.errorMsg value is
	 * deserialized into a list of messages shown one per line; without one, success is shown. The
	 * check is logged whether or not data came back.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("chkTask".equals(e.getActionId())) {
			Object data = e.getReturnData();
			if (data != null) {
				String taskInfoJson = (String) ((Map) data).get("taskinfo");
				JSONObject taskInfo = (JSONObject) JSONUtils.parse(taskInfoJson, JSONObject.class);
				if (taskInfo != null) {
					JSONObject custData = taskInfo.getJSONObject("data");
					Object errorMsgStr = custData.get("errorMsg");
					if (errorMsgStr != null) {
						this.getView().showErrorNotification(String.join(System.lineSeparator(),
								(List<String>) ObjectSerialUtil.deSerializedBytes(errorMsgStr.toString())));
					} else {
						this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ArticulationCheckReportListPlugin_9", "epm-emr-formplugin"));
					}
				}
			}
			this.writeLog(new OperationTypeInfo("btn_check",
							new MultiLangEnumBridge("勾稽检查", "ArticulationCheckReportListPlugin_8", "epm-emr-formplugin")),
					OperationMsgUtil.getSucStatus());
		} else {
			// Export results are passed to the export helper, with callbacks to download the file
			// and to log the outcome. Every action except the articulation check then reaches the
			// inherited handler.
			if ("export_select".equals(e.getActionId())) {
				// 导出勾选返回到编报列表，任务完成时根据任务状态弹出提示
				ExportTaskHelper.exportCloseCallBack(e, this.getView(), this.getPageCache(),
						ExportTaskHelper.getResultMultiLangEnumBridge(true, true),
						url -> this.downloadFile(url, "emr_report_list", "4AT346GDF2U2"),
						b -> this.writeLog(
							new OperationTypeInfo("export_select",ExportTaskHelper.getMultiLangEnumBridge(true)), 
							ExportTaskHelper.getResultMultiLangEnumBridge(true, b)));
			}
			super.closedCallBack(e);
		}
	}

	/**
	 * 重写：覆盖模型F7应用编码
	 */
	@Override
	protected F7ParamContext getModelF7Param() {
		// Marks the inherited model F7 parameter, when there is one, as belonging to the EMR
		// application.
		F7ParamContext modelF7Param = super.getModelF7Param();
		if (modelF7Param != null) {
			modelF7Param.setSrcAppType(AppTypeEnum.EMR);
		}
		return modelF7Param;
	}
}
