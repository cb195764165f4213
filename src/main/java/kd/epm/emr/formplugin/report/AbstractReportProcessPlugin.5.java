package kd.epm.emr.formplugin.report;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.PlatformBean;
import kd.epm.emr.business.report.helper.ReportDataHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.VectorElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

/**
 * 报表加工插件基类
 */
public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin
		implements BeforeF7SelectListener, MainPage,
		ISheetModelSupplier, DynamicPage,EpbsBaseFunction,
		ISupportPageCacheProxy,IReportConstant, AppendReportTab, UploadListener, AttachmentMarkListener, HyperLinkClickListener, CellClickListener,
		IPluginProviderService, IConsumerService, IUserMemoryPlugin, HideShowSpreadRowCols {

	protected ISheetManager sm;

	protected SpreadEasyInvoker easyInvoker;

	private boolean isCacheSpreadModel = false;

	public void spreadF7LookUpData(LookUpDataArgs args) {
		int row = args.getR();
		int col = args.getC();
		// The selector is cached first so a later F7 close callback knows which cell it belongs
		// to.
		cacheSpreadF7Selector(row, col);
		FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(row, col);
		// Three sources: metric fields look up relation-model entities, cells with an F7 parameter
		// use their dimension's member tree, and the rest use enum values.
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
					// A combo enum sends its values as the lookup data. Nothing is sent when the
					// map is empty.
					if (MapUtils.isNotEmpty(enumValues)) SpreadClientInvoker.invokeSetLookupData(getClientViewProxy(), getSpreadKey(), enumValues);
				}else {
					TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), enumBean.getId());

					QFilter qFilter = new QFilter("enumitemid", "=", enumBean.getId());
					// When detail-only is allowed, only leaf enum items are offered.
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
		// actionId must not be null, since a switch on a null String throws NullPointerException.
		// Callbacks opened with a control key as action id fall to the default branch and are
		// handled only by super.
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
			// Enum and metric F7 dialogs both return a ListSelectedRowCollection, so they share
			// one handler.
			case "enum_cell_F7" :
			case "cell_metric_f7":
				cellEnumCallBack(closedCallBackEvent);
				break;
			default:
					break;
		}
	}

	private void condvaluedispCallBack(ClosedCallBackEvent evt) {
		// "currentIndexRow" must already be in the page cache; parseInt throws if it is missing or
		// not numeric.
		int row = Integer.parseInt(getPageCache().get("currentIndexRow"));
		if (evt.getReturnData() instanceof MultiF7Result) {
			MultiF7Result f7Result = (MultiF7Result) evt.getReturnData();
			// A structured result is stored Base64-serialized, and its toString() is shown.
			getModel().setValue("condvalue", SerializationUtils.serializeToBase64(f7Result), row);
			getModel().setValue("condvaluedisp", f7Result.toString(), row);
		} else if (evt.getReturnData() instanceof String) {
			String strResult = (String) evt.getReturnData();
			getModel().setValue("condvalue", strResult.trim(), row);
			// Plain text is trimmed and each newline is shown as a comma, e.g. "A\nB\n" becomes
			// "A,B" for display and "A\nB" as the stored value.
			getModel().setValue("condvaluedisp", strResult.trim().replaceAll("\\n", ","), row);
		}
	}

	@Override
	public ISheetManager getSheetManager() {
		// Lazily loads the sheet manager once per plugin instance. The field is assigned before
		// initSpreadFilter runs because that method calls cacheSheetManager(), which calls back
		// into this getter; with the field still null this would recurse.
		if (sm == null) {
			sm = getCurrentTabModel().getSheetManager();
			initSpreadFilter(sm);
		}
		return sm;
	}

	public void cacheSheetManager() {
		cacheSheetManager(getSheetManager());
	}

	@Override
	public void cacheSheetManager(ISheetManager sheetManager) {
		isCacheSpreadModel = true;
		getCurrentTabModel().setSheetManager(sheetManager);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		dealDimF7Select(e);
	}

	public void dealDimF7Select(BeforeF7SelectEvent e) {
		// With unsaved changes the F7 is cancelled and a save prompt with callback id
		// "before_ChangeMember_confirm" is shown instead.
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
		// Lookup, typed-number and client-id requests keep the platform list but get the dimension
		// filter. Click and showMore open the member F7 and cancel the default list. Other methods
		// pass through unchanged.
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
		MemberF7Parameter f7Parameter = getPageDimF7ParamBySign(basedataEdit.getKey());
		// The page-dimension F7 parameter must exist for this key, or this throws.
		showParameter.getListFilterParameter().setFilter(f7Parameter.listFilter().toFilter());
	}

	protected IPageDimensionEntry getPageDimensionByDimNum(ReportAreaDimInfo areaDimInfo, IDataAreaSetting dsa) {
		if (!areaDimInfo.isCommonPage() && dsa != null) {
			// Relation areas match entries by field number, other areas by dimension number. The
			// first match wins. Common-page dimensions and a missing area setting give null.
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
		// The control key is the callback action id, so the result is not routed by the switch in
		// closedCallBack.
		getTemplateMemberService().openSingleF7(getDimByNumber(dimNum),
				getPageDimF7ParamBySign(sign), closeCallBack,getView());
	}

	protected void cellF7CallBack(ClosedCallBackEvent evt) {
		if ((evt.getReturnData()) instanceof MultiF7Result) {
			MultiF7Result result = (MultiF7Result) evt.getReturnData();
			SpreadSelector selector = getSpreadF7Selector();
			// Nothing happens without a cached selector or with an empty selection.
			if(selector != null && CollectionUtils.isNotEmpty(result.getSelectedMemberList())) {
				FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(selector.getStartRow(), selector.getStartCol());
				if(floatCellInfo != null) {
					List<IDimMember> dimMembers = FloatLogicHelper.selectMemberToDimMembers(getModelId(),result,floatCellInfo);
					if (CollectionUtils.isNotEmpty(dimMembers)) {
						// The multi-update flag is cleared before filling the selected members.
						setMultiUpdateVal(false);
						fillFloatMembers(dimMembers,floatCellInfo,true);
					}
				}
			}
		}
	}

	protected void cellEnumCallBack(ClosedCallBackEvent evt) {
		if ((evt.getReturnData()) instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
			// Every selected row is written to the same selector start cell, so with several rows
			// the last one's value remains.
			for (ListSelectedRow row : listSelectedRows) {
				FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(getSelectorStartRow(),
						getSelectorStartCol());
				updateEnumCellValue(getSelectorStartRow(), getSelectorStartCol(),row.getName(),row.getNumber(), floatCellInfo);
			}
		}
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		int r = arg.getR();
		int c = arg.getC();
		FloatCellInfo floatCellInfo = getSheetManager().getFloatCellInfo(r, c);
		// A dimension field is filled as a float member. Any other cell is treated as an enum
		// value.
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

	protected void updateEnumCellValue(int r, int c, String name,String number, FloatCellInfo floatCellInfo) {
		Cell cell = getEffectiveSheet().getCell(r, c);
        String showVal = name;
		// The number is shown instead of the name only in NUMBER display mode, and only for
		// relation cells or cells outside the area range.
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
		// Pushes just this cell to the client, then updates the ext-field header, re-caches the
		// sheet and marks the report modified.
		easyInvoker = getEasyInvoker(true);
		easyInvoker.updataValue(r, c, cell.getValue());
		easyInvoker.startToInvoke();
        FloatCellInfo.updateExtFieldIHeaderObject(floatCellInfo,number);
        cacheSheetManager();
		setModified(true);
	}


	public void initSpreadFilter(ISheetManager sm) {
		// Builds the filter only when the sheet has none, so repeated getter calls never rebuild
		// it. Page dimensions are exchanged afterwards because the filter view exists only after
		// the init call.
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
	 * Returns the end time so callers can use it as the next start. Only "reportTabSelected" is
	 * also reported as a report-open metric.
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

	public void initPageViewPanel() {
		long startTime = System.currentTimeMillis();
		cacheReportAreaDimInfo(null, true);
		setVisible(true, new String[] { "fieldsetpanelap", "morefieldsetpanel" });
		Page oldPage = getPage(getView());
		if (oldPage != null) {
			// Old values are cleared between beginInit and endInit, after resetting the
			// data-changed flag, so the old page does not leave the model marked as changed.
			getModel().beginInit();
			getModel().setDataChanged(false);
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
		// With a single data area, that area's page and viewpoint dimensions and its field scope
		// are also shown in the common panel.
		if(hasOneDataArea()){	//只有一个数据区域
			IDataAreaSetting dsa= (IDataAreaSetting) getSheetManager().getAreaRanges().get(0);
			if (dsa.getFilterView() != null) {
				addDimF7Display(commArea, null, false, dsa.getFilterView().getPageDomain(), dims, false, false);
				addDimF7Display(commArea, null, true, dsa.getFilterView().getViewPointDomain(), dims, false, false);
				addFieldScopeDisplay(commArea, null, dsa, dims.size());
			}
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
		// The refresh icon is placed last in the panel but hidden after setup.
		setVisible(false, "refresh_currentpage");
	}

	protected void setVisibleForCommonPage(Area commArea){
		Set<String> sets = Sets.newHashSet("show_more", "show_less","refresh_currentpage");
		// Hides the whole panel when it holds nothing but the two toggle icons and refresh.
		if (!commArea.getElementListList().stream().anyMatch(p -> !sets.contains(p.getSign()))) {
			setVisible(false, "fieldsetpanelap");
		}
		setVisible(false, "morefieldsetpanel");
		// Without extra fields both toggles are hidden, and the flag makes dealFieldPanelapLogic
		// skip its work.
		if(CollectionUtils.isEmpty(getMoreFieldSigns())){
			setVisible(false, "show_more");
			setVisible(false, "show_less");
			cacheTrueOrFalseFlag("setVisibleForCommonPage",true);
		}else{
			getPageCache().remove("setVisibleForCommonPage");
		}
	}

	private void dealFieldPanelapLogic(){
		if(isTrueFlagInCache("setVisibleForCommonPage")){
			return;
		}
		// The cached "has_display_more" state decides which toggle is visible and whether the
		// extra fields are shown.
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		setVisible(false, isDisplayMore ? "show_more" : "show_less");
		setVisible(true, isDisplayMore ? "show_less" : "show_more");

		List<String> moreFieldSigns = getMoreFieldSigns();
		if(CollectionUtils.isNotEmpty(moreFieldSigns)){
			setVisible(isDisplayMore, moreFieldSigns.toArray(new String[]{}));
		}
	}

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
		// A right margin of -10px offsets the 10px left margin.
		margin.setRight("-10px");
		style.setMargin(margin);
		return style;
	}

	private Style getDefaultStyle() {
		return ReportDataHelper.getDefaultStyle();
	}

	protected boolean hasOneDataArea() {
		// True only for exactly one area; zero areas give false.
		return getSheetManager().getAreaRanges().size() == 1;
	}

	protected boolean multiBizModel() {
		// True when the areas span more than one distinct biz model number. An empty list gives
		// false.
		return getSheetManager().getAreaRanges().stream()
				.map(e->e.getBizModelNum())
				.distinct()
				.count()>1;
	}
}
