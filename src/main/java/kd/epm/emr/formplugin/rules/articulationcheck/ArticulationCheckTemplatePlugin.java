/*
 * Shows templates in a permission-filtered tree, opens a selected template in a read-only
 * spreadsheet inside report tabs, and on a double-click turns a data cell into a formula that
 * prefills the emr_artcheck_formula editor. The tree is built in afterCreateNewData from the
 * report scheme passed as the "rptscheme_id" custom parameter. Clicking a template node builds an
 * ArticulationCheckTemplatePostman and hands it to every plugin on the view that implements
 * AppendReportTab, which appends the report tab. Switching tabs saves the previous tab's selected
 * cell, then reloads and locks the sheet. Several overrides return early or stay quiet while no
 * report tab is open, because the spreadsheet starts empty.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.postman.ArticulationCheckTemplatePostman;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.emr.common.spread.control.SpreadContainer;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.EmrReportProcessPlugin;
import kd.epm.epbs.business.rules.helper.VFormulaBuilder;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @description:勾稽规则-模板树
 */
public class ArticulationCheckTemplatePlugin extends EmrReportProcessPlugin implements TreeNodeClickListener, IPluginProviderService, LeftTreeSearch {

	/**
	 * Key of the template tree control, read by listener registration, the search buttons, tree
	 * building and getReportPostman.
	 */
	public static final String TREEVIEW_TMP = "treeview_tmp";// 单据模板树

	protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ArticulationCheckTemplatePlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		SpreadContainer spreadContainer = new SpreadContainer(this.getView(),this.getSpreadKey());
		// Every ContextMenuItemsEnum value is hidden, and the toolbar expand button and status bar
		// are turned off, so the spreadsheet only displays the template and offers no editing
		// menu.
		spreadContainer.hideContextMenuItems(Lists.newArrayList(ContextMenuItemsEnum.values()),null);
		spreadContainer.setToolbarExpandBtnVisible(Boolean.FALSE);
		spreadContainer.setStatusBarVisible(Boolean.FALSE);
	}

	@Override
	public void registerListener(EventObject e) {
		initAreaValueOrListener(getPage(this.getView()),true);
		TreeView tree = this.getView().getControl(TREEVIEW_TMP);
		tree.addTreeNodeClickListener(this);
		Tab tab = this.getControl("reporttab");
		this.initSpreadListener();
		tab.addTabSelectListener(this::reportTabSelected);

		Search searchap = (Search)this.getView().getControl("templatesearchap");
		// Pressing enter in the search box trims the text and searches the template tree; the two
		// buttons registered below step through the matches.
		searchap.addEnterListener(evt -> {
			String text = evt.getText().trim();
			TreeView dimTv = (TreeView) getView().getControl(TREEVIEW_TMP);
			leftSearch(dimTv, text);
		});

		this.addClickListeners("searchbefore","searchnext");
	}

	@Override
	protected void setSpreadCommonStyle() {
		//不修改默认样式
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// "searchbefore" steps backward (false) and "searchnext" steps forward (true) through the
		// current matches; any other key only gets the base class handling.
		switch (((Control)evt.getSource()).getKey()) {
			case "searchbefore":
				TreeView treeView =  (TreeView) this.getView().getControl(TREEVIEW_TMP);
				leftSearchNext(treeView,false);
				break;
			case "searchnext":
				treeView =  (TreeView) this.getView().getControl(TREEVIEW_TMP);
				leftSearchNext(treeView,true);
				break;
			default:
				break;
		}
	}

	@Override
	public String getSpreadKey() {
		return "report";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only the tree is filled here; the spreadsheet stays empty until a template node is
		// clicked.
		initTemplateTree();
	}

	@Override
	public ITemplateMemberService getTemplateMemberService() {
		 return super.getTemplateMemberService();
    }

	/**
	 * 获取类型
	 *
	 * @param index
	 * @return
	 */
	@Override
	public Class getClazz(int index) {
		// The index is ignored; every position maps to EmrTemplateInfo.
		return EmrTemplateInfo.class;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// "root" is the top node of the tree and has no template behind it.
		if (evt.getNodeId().equals("root")) {
			return;
		}

		Long templateId = LongUtil.toLong(evt.getNodeId());
		// Any node id with no row in emr_templateentity is ignored, so only template nodes open a
		// report.
		if(!QueryServiceHelper.exists("emr_templateentity",new QFilter("id","=",templateId).toArray())){
			return;
		}
		ArticulationCheckTemplatePostman postman = new ArticulationCheckTemplatePostman(getModelId(),templateId);
		// The template id is paired with null, the same way getReportPostman builds its postman.
		postman.addPair(templateId,null);
		postman.setMainDimNum(ReportSchemeProvider.getMainDImNum((Long) getFormCustomParam("rptscheme_id")));
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
		AbstractReportPostman pm = postman;
		// 由实现了 AppendReportTab 的插件追加报表页签
		pluginProxy.getPlugIns().forEach(e -> {
			// The same postman goes to each plugin whose class implements AppendReportTab; if no
			// plugin does, the click opens nothing.
			if(AppendReportTab.class.isAssignableFrom(e.getClass())){
				((AppendReportTab) e).appendReportTab(pm);
			}
		});
	}

	/**
	 * 非最后一个页签处理方法
	 * @param tabKey
	 */
	@Override
	protected void handleNonLastTabKey(String tabKey) {
		//移除当前的tab
		this.getView().executeClientCommand("closeTab", new Object[]{tabKey});
		//重新对spread初始化
		try {
			// After the tab closes, an empty Sheet is serialized and pushed to the client so no
			// content from the closed tab remains; an IOException is only logged.
			String jsonWithRealRowCol = new Sheet().toJsonWithRealRowCol();
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(),getSpreadKey(), jsonWithRealRowCol);
		} catch (IOException e) {
			log.error("关闭最后一个页签异常",e);
		}
	}

	/**
	 * 报表页签切换事件
	 * @param evt
	 */
	@Override
	public void reportTabSelected(TabSelectEvent evt) {
		try {
			String tabKey = evt.getTabKey();
			// The new key goes into the page cache before the current tab info is read.
			this.getPageCache().put("tabkey_selected", tabKey);
			//同步前一个页签选择单元格到缓存
			if (getCurrentReportTabInfo()!=null && getSpreadSelector(null,false)!=null){
				getCurrentReportTabInfo().setSelectCell(getSelectorStartRow(),getSelectorStartCol());
			}
			switchTab(tabKey);//同步激活对象
			getReportTabInfoManager().setSelectReportTabInfo(tabKey);
			//缓存到storage
			cacherReportTabManager();
			initPageViewPanel();
			setReportSpreadJson();
			// Locking the sheet keeps cells read-only, so a double-click ends in
			// doubleClickLockedCell instead of editing; any failure in these steps is reported
			// through throwException with a localized message.
			getEasyInvoker(true).lockSheet(true,((EmrTemplateInfo) getTemplateModel().getTemplateBaseInfo()).getNameString());
		} catch (Exception e) {
			throwException(ResManager.loadKDString("报表页签切换异常，请联系运维人员处理。", "AbstractReportProcessPlugin_23", "epm-emr-formplugin", new Object[0]), "reportTabSelected:", e);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		// "closeTab" closes the one tab named by the event argument, "closeTabs" hands the
		// argument to closeAllReportTab, and other events are ignored.
		if ("closeTab".equals(name)) {
			closeReportTab(key);
		} else if ("closeTabs".equals(name)) {
			closeAllReportTab(key);
		}
	}
	@Override
	public void doubleClickLockedCell(int row, int col) {
		//双击弹出公式界面，传入参数
		//判断当前单元格是否在数据区域内
		CellInfo cellInfo = getSelCellInfo();
		// Only cells with an area setting can be turned into a formula; any other cell gets a tip
		// instead.
		if (cellInfo!=null && cellInfo.getAreaSetting()!=null) {
			String tempNum = ((EmrTemplateInfo) getTemplateModel().getTemplateBaseInfo()).getNumber();
			String bizModelNum = cellInfo.getAreaSetting().getBizModelNum();
			String formula = null;
			try {
				// If building fails, the error is logged, formula stays null, and the editor opens
				// through the "openFormula" branch without content.
				formula = buildFormulaFromCellInfo(cellInfo, tempNum, bizModelNum, row, col);
			} catch (Exception e) {
				logger.error("doubleClickLockedCell buildFormula error", e);
			}
			if (StringUtils.isNotEmpty(formula)) {
				// With a formula, the editor gets the formula, template number and coordinates;
				// otherwise it gets the template number, a null, the business model number and
				// coordinates.
				sendMessage("emr_artcheck_formula", new EpbsContext("openFormulaWithContent",
						Arrays.asList(new Serializable[]{formula, tempNum, row, col})));
			} else {
				sendMessage("emr_artcheck_formula", new EpbsContext("openFormula",
						Arrays.asList(new Serializable[]{tempNum, null, bizModelNum, row, col})));
			}
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域内的单元格",
					"ArticulationCheckTemplatePlugin_1", "epm-emr-formplugin", new Object[0]));
		}
	}

	/**
	 * 根据单元格信息构建 VFormula 公式字符串。
	 * 创建 VFormulaBuilder 并添加模板/模型信息，
	 * 然后根据模型类型添加字段编号（仅非多值模型添加），
	 * 遍历单元格的维度成员并添加维度值，
	 * 遍历字段范围条件并添加带操作符和序列化值的过滤条件，
	 * 最后添加单元格坐标，返回构建完成的公式字符串。
	 *
	 * @param cellInfo 当前选中单元格的信息，包含维度成员、字段范围等数据
	 * @param tempNum 模板编号
	 * @param bizModelNum 业务模型编号
	 * @param row 单元格所在行索引
	 * @param col 单元格所在列索引
	 * @return 构建得到的 VFormula 公式字符串
	 */
	private String buildFormulaFromCellInfo(CellInfo cellInfo, String tempNum, String bizModelNum, int row, int col) {
		// An exception here, for example when the model number is not in the cache, propagates to
		// doubleClickLockedCell, which then opens the editor without content.
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
		BizModelBean bizModelByNum = epbsModelCache.getBizModelByNum(bizModelNum);

		VFormulaBuilder builder = new VFormulaBuilder();
		builder.addTemplate(tempNum);
		builder.add(bizModelNum);

		// 多值单值模型判断：单值模型需要指标字段编号，多值模型跳过
		boolean isMulti = bizModelByNum.isMultiAndNotExtModel();
		if (!isMulti) {
			// 单值模型：添加字段（指标）编号用于唯一标识该指标
			String fieldNum = resolveFieldNum(cellInfo, bizModelByNum, col);
			if (fieldNum == null) {
				// An unresolved or non-metric column still adds an empty entry instead of being
				// left out.
				fieldNum = "";
			}
			builder.add(fieldNum);
		}

		List<String> pageDims = cellInfo.getPageDims();

		// 维度值：添加维度编号+成员编号（排除页排列维度和当前变量成员）
		Map<String, SimpleDimMember> dimMemberMap = cellInfo.getDimMemberMap();
		if (dimMemberMap != null) {
			for (Map.Entry<String, SimpleDimMember> entry : dimMemberMap.entrySet()) {
				String fieldKey = entry.getKey();

				// 跳过页排列维度
				if (pageDims != null && pageDims.contains(fieldKey)) {
					continue;
				}

				SimpleDimMember member = entry.getValue();
				// 使用 getNumber() 取成员编号
				String memberNum = member.getNumber();
				if (StringUtils.isEmpty(memberNum)) {
					continue;  // 无效成员跳过
				}
				// The current variable is recognized either as the member number or as the part of
				// oriNum before the first "@".
				if (F7VarEnum.Cur.getNumber().equals(memberNum)) {
					continue;  // 跳过当前变量成员
				}
				if (StringUtils.isNotBlank(member.getOriNum()) && F7VarEnum.Cur.getNumber().equals(member.getOriNum().split("@")[0])) {
					continue;  // 从 oriNum 中也检测，跳过
				}

				builder.add(fieldKey, memberNum);
			}
		}

		// 字段范围（区间限定）：从 fieldScopeMap 中提取
		Map<String, IScopeInfo> fieldScopeMap = cellInfo.getFieldScopeMap();
		if (fieldScopeMap != null) {
			for (Map.Entry<String, IScopeInfo> entry : fieldScopeMap.entrySet()) {
				String fieldKey = entry.getKey();
				IScopeInfo scopeInfo = entry.getValue();
				if (scopeInfo == null) {
					continue;
				}
				List<FieldScope> fieldScopes = scopeInfo.getFieldScopes();
				// Only a scope with exactly one FieldScope holding exactly one entry, with
				// operator "=" or "in", becomes a condition; ranges and multi-part scopes are
				// skipped.
				if (fieldScopes == null || fieldScopes.size() != 1) {
					continue;
				}
				FieldScope fs = fieldScopes.get(0);
				List<FieldScope.ScopeEntry> scopes = fs.getScopes();
				if (scopes == null || scopes.size() != 1) {
					continue;
				}
				FieldScope.ScopeEntry se = scopes.get(0);
				String cp = se.getCp();
				if (!"=".equals(cp) && !"in".equals(cp)) {
					continue;
				}
				CHKConditionTypeEnum condType = CHKConditionTypeEnum.getByExpression(cp);
				Object value = se.getValue();
				if (condType != null && value != null && StringUtils.isNotEmpty(value.toString())) {
					// The value is serialized from its string form, so a non-string value is
					// stored as its toString text.
					String serializedValue = ObjectSerialUtil.toByteSerialized(value.toString());
					builder.add(fieldKey, condType.getCode(), serializedValue);
				}
			}
		}

		// 位置：加入当前选中单元格的坐标
		builder.add("$CELLPOSITION." + row +"." + col);
		return builder.build();
	}

	/**
	 * Returns the cell's metric field number, or null when the column does not map to a numeric
	 * metric of the model. It starts from the cell's own field number and replaces it with the
	 * header object under the column when the column headers include "Metric".
	 */
	private String resolveFieldNum(CellInfo cellInfo, BizModelBean bizModelByNum, int col) {
		String fieldNum = cellInfo.getFieldNum();
		if (cellInfo.getAreaSetting().getColHeaders().stream().anyMatch(e -> e.getNumber().equals("Metric"))) {
			IHeaderInfo headerInfo = cellInfo.getAreaSetting().getColHeaders().stream()
					.filter(e -> e.getNumber().equals("Metric")).findFirst().get();
			// The offset is taken from the area's first column: an area starting at column 2 with
			// col 4 gives index 2, the third header object. An index outside the header list keeps
			// the cell's own field number.
			int index = col - new RangeModel(cellInfo.getAreaSetting().getAreaRange()).getX_start();
			// 通过所在格子的列，在headerInfo的数据列表中找到对应的数据，根据index获取number
			if (index > -1  && index < headerInfo.getHeaderObjects().size()) {
				fieldNum =  ((IHeaderObject) headerInfo.getHeaderObjects().get(index)).getNumber();
			}
		}
		if(fieldNum != null) {
			// 指标区域+ 指标数据类型为数字 则才为指标字段
			IBizModelDim bizModelDim = bizModelByNum.getBizModelDim(fieldNum);
			// A number survives only if the model has that dimension, it is a metric, and its data
			// type is digital.
			if (bizModelDim == null || !bizModelDim.isMetric() || !bizModelDim.getDataType().isDigital()) {
				fieldNum = null;  // 不是指标字段
			}
		}
		return fieldNum;
	}

	@Override
	public CommandParam createCommandParam(String targetFormId, IContext context) {
		CommandParam para = super.createCommandParam(targetFormId, context);
		para.setIsInvokeParent();
		return para;
	}

	@Override
	public Map<String, ReportRecordDimMember> getReportRecordDimensions() {
		// This form has no record dimensions, so callers always get an empty map.
		return Collections.emptyMap();
	}

	@Override
	public AbstractReportPostman getReportPostman() {
		// The postman is cached in the thread cache under "getReportPostman", so repeated calls on
		// the same thread reuse the first one built.
		return (AbstractReportPostman)ThreadCache.get("getReportPostman",()->{
			TreeView treeView = (TreeView)this.getControl(TREEVIEW_TMP);
			// A focus on the root node maps to template id 0.
			Long templateId = treeView.getTreeState().getFocusNodeId().equals("root")? Long.valueOf(0L):LongUtil.toLong(treeView.getTreeState().getFocusNodeId());
			ArticulationCheckTemplatePostman postman = new ArticulationCheckTemplatePostman(getModelId(), templateId);
			postman.addPair(templateId,null);
			postman.setMainDimNum(ReportSchemeProvider.getMainDImNum((Long) getFormCustomParam("rptscheme_id")));
			return postman;
		});

	}

	@Override
	public CellInfo getCellInfo(int r, int c) {
		// Returns null while no report tab is open instead of delegating.
		if(getCurrentReportTabInfo()==null) return null;
		return super.getCellInfo(r,c);
	}

	/**
	 * 重写状态栏设置，避免报表未加载时出现异常
	 * @param e
	 */
	@Override
	protected void setReportStatusBar(NotifyEvent e) {
		try {
			// The status bar is only updated when a tab is open; errors are logged and shown as a
			// notification, not rethrown.
			if(getCurrentReportTabInfo()!=null){
				super.setReportStatusBar(e);
			}
		}catch (Exception ex){
			logger.error(ex.getMessage(),ex);
			this.getView().showErrorNotification(ResManager.loadKDString("报表加载数据出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_25", "epm-emr-formplugin", new Object[0]));
		}
	}

	@Override
	public long getReportSchemeId() {
		Object o = getFormCustomParam("rptscheme_id");
		if(o!=null){
			// A missing parameter gives 0; otherwise the value goes through LongUtil.toLong
			// instead of a cast.
			return LongUtil.toLong(o);
		}
		return 0;
	}

	private void initTemplateTree() {
		TreeView treeView = this.getControl(TREEVIEW_TMP);
		// The tree is always cleared first; a missing or zero scheme id leaves it empty.
		treeView.deleteAllNodes();
		Long rptId = (Long) getFormCustomParam("rptscheme_id");

		if (rptId == null || rptId == 0) {
			return;
		}
		List<Long> groupId = ReportSchemeProvider.getSchemeTemplateGroups(rptId);
		Collection<Long> templateIds = ReportSchemeProvider.templateGroupToId(getModelId(), groupId);
		QFilter filter = new QFilter("id", "in", templateIds);

		Set<String> catalogNums = new HashSet<>(16);
		QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.longnumber", filter.toArray()).forEach(e -> {
			// Every segment of each template's catalog long number is collected, so all ancestor
			// catalogs appear too; "A.B.C" adds A, B and C.
			for (String number : e.getString("templatecatalog.longnumber").split("\\.")){
				catalogNums.add(number);
			}
		});

		// Catalogs are limited to the collected numbers and templates to the scheme's ids, both in
		// the current model.
		QFilter qFilter = new QFilter("model", "=", getModelId()).and("number", "in", catalogNums);
		QFilter entityQfilter = new QFilter("model", "=", getModelId()).and("id", "in", templateIds);
		TplTreeF7PermContext tplTreeContext = new TplTreeF7PermContext("emr_templatecatalog");
		tplTreeContext.setPermCxt(getModelId(), "tplentity");
		tplTreeContext.setOrderby("sequence");
		tplTreeContext.setTplEntityNumber("emr_templateentity");
		tplTreeContext.setqFilters(qFilter.toArray());

		tplTreeContext.setQBillFilters(entityQfilter);
		tplTreeContext.setShowTypeEnum(ShowTypeEnum.NUMNAME);

		// Nodes are built with read-write data permission from emr_templatecatalog and
		// emr_templateentity, showing number and name.
		AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(treeView, getModelId(), "",
				"emr_templatecatalog", "emr_templateentity", Boolean.FALSE, DataPermTypeEnum.READ_WRITE,tplTreeContext,
				EmrCatalogTypeEnum.TEMPLATECATALOG.getName(), true);
		//页面树的构建
		treeBuilder.createTreeNode2Cache(treeView);
		//树的缓存
		F7TreeUtils.cacheTreeNodeData(getPageCache(),"TEMPLATE_TREE",treeBuilder.getRoot());
	}
	@Override
	public PageSourceEnum getPageSource() {
		// Marks pages opened from this form as articulation-check pages.
		return PageSourceEnum.ARTICULATIONCHECK;
	}
}
