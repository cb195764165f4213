package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.emr.formplugin.template.helper.RowColSpreadCellUpdater;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * 模板管理插件抽象类
 */
public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo>
		extends AbstractTemplateBasePlugin<T> implements BeforeF7SelectListener, AfterF7SelectListener,
		ITemplateOpenPage, ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {

	/**
	 * Collects the page-dimension numbers of the areas about to be deleted and checks the areas
	 * that survive the deletion for GETPOVDIM references to them. Returns null when the deleted
	 * areas have no page dimensions or no reference is found; otherwise returns a localized
	 * message naming the referenced dimension.
	 */
	public String buildDelAreaGetPovDimRefErrMsg(List<String> areaRanges) {
		List<IDataAreaSetting> allAreas = getSheetManager().getAreaRanges();
		Set<String> dimNumbers = allAreas.stream().filter(as -> areaRanges.contains(as.getAreaRange())).flatMap(as -> as.getPagemembentry().stream()).map(IBaseEntry::getNumber).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
		if (dimNumbers.isEmpty()) {
			return null;
		}
		// Only areas outside the deletion list are passed on, so the deleted areas are never
		// checked against themselves.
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
		// Returns true, after showing a tip, when there are no areas or none has float infos.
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
	 * Clears every non-null value in all data areas, then reruns formula logic and refreshes the
	 * cached sheet manager. The cache write comes last so it holds the cleared state.
	 */
	protected void clearInvalidCellValues() {
		List<ICell> cells = new LinkedList<>();
		// Refreshes the shared sheet manager field, because the formula service and member helper
		// below are given this same instance.
		sm = getSheetManager();
		for (IDataAreaSetting area : sm.getAreaRanges()) {
			sm.getSheet().iteratorRangeCells(new RangeModel(area.getAreaRange()), false, false, cell -> {
				if (cell.getValue() != null) {
					cell.setValue(null);
					// Formula cells are cleared in the model but not pushed to the client here;
					// only plain value cells go through updateCellValue2.
					if (!cell.hasFormula()) {
						cells.add(cell);
					}
				}
			});
		}

		// An empty list means nothing was cleared, so the client update is skipped.
		if (!cells.isEmpty()) {
			getSpreadContainer().updateCellValue2(cells);
		}
		new ExcelFormulaHandleService(sm, new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey())).handleFormulaLogic(false);
		SpreadMemberHelper.updateCellsNotChange(sm);
		cacheSheetManager();
	}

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
				checkHasReportRecord();
				setColFields();
				break;
			case "rowfieldsortlab":
			case "colfieldsortlab":
				// The sort forms need a selected data area; without one the click is ignored
				// silently.
				if(getMultiAreaSetting() == null){
					return;
				}
				Map<String, Object> paramMap = new HashMap<>(16);
				paramMap.put("model", getModelId());
				// 是否为行表头解析
				paramMap.put("data_parameter", toByteSerialized(TemplateProcessHelper.getRowColFieldInfos(getMultiAreaSetting(), "rowfieldsortlab".equals(key), getModelId())));
				// The label key is used as the callback action id, so the close handler can tell
				// row sorting from column sorting.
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
		if(dsa == null){
			return;
		}
		// Any view key other than "btn_exprview" selects the non-expression display.
		boolean isExpression = "btn_exprview".equals(showView);
		DataAreaHeaderRefresh.getInstance(getModelId(), dsa, false, isExpression, true ).refreshHeaderDisplays();
		RowColSpreadCellUpdater.getInstance( dsa, getRowSpreadContainer(),getColSpreadContainer()).doUpdate();
		// 添加缓存标识
		setExpressionDisplay(isExpression);
	}

	private Boolean isExpressionDisplay = null;
	/**
	 * Loaded from the page cache once per plugin instance; a missing key reads as false.
	 */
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
		// Restricts fields to the current biz model, excludes type '3', and below also excludes
		// from/route dimension numbers.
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
		return "epbs_relationmodelentity";
	}

	protected void setDimProperty(boolean isRow) {

		String rangeSign = isRow ? ResManager.loadKDString("行", "AbstractTemplateProcessPlugin_3", "epm-emr-formplugin")
				: ResManager.loadKDString("列", "AbstractTemplateProcessPlugin_4", "epm-emr-formplugin");

		FormShowParameter showParam = new FormShowParameter();
		List<Map<String, String>> dimOrFields = getRangeDimOrFields(isRow);

		// With no dimensions in the row or column, an error is shown and the property form is not
		// opened.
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
		// The flag is only present for relation templates; absent means not relation.
		if(isRelation()){
			params.put("isRelation", "true");
		}
		params.put("dimMaps", SerializationUtils.toJsonString(dimOrFields));
		// The property cache is passed Base64-serialized, unlike the JSON strings beside it.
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
		List<Map<String, String>> curF7Items = new ArrayList<>(16);
        String propertyMapsCache = getPageCache().get(getAreaCacheKey());
        // With nothing cached under the current area key, an empty list is returned.
        if (!StringUtils.isEmpty(propertyMapsCache)) {
        	List<Map<String, String>> propMaps = SerializationUtils.fromJsonString(propertyMapsCache, List.class);
	        curF7Items = filterPropsByDimOrFields(propMaps, dimOrFieldMaps, isExists);
        }
		return curF7Items;
	}

	/**
	 * Keeps or drops property maps by whether their "dimnum" is among the "number" values of the
	 * given dims or fields. For example, with numbers [A, B] and properties with dimnum A and C,
	 * isExists=true yields A and false yields C. Properties without a dimnum are kept only when
	 * isExists is false.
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
	 * Every view other than VIEW_DEFAULT counts as editing.
	 */
	protected boolean isEditDataArea() {
		return !"VIEW_DEFAULT".equals(getCurrentView());
	}

	/**
	 * Applies only to FIX templates. With no selection nothing happens. A selection already inside
	 * an area opens that first area for editing; otherwise the selection must pass the new-area
	 * check before a new area form opens.
	 */
	protected void openAreaSetting() {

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

	public String getSeqFormId(){
		return "epbs_template_seqsetting";
	}

	/**
	 * Resolves which area to edit. A current area that overlaps the selection is kept. Otherwise
	 * the first existing area overlapping the selection is used. If none overlaps, the selection
	 * must pass the new-area check, or an error is shown and nothing opens.
	 */
	public void showAreaSetting(String spreadJson) {

		String dataArea = getActiveDataArea();
		if (StringUtils.isEmpty(dataArea)) {
			getView().showErrorNotification(ResManager.loadKDString("请选择区域进行设置。", "AbstractTemplateProcessPlugin_8", "epm-emr-formplugin"));
			return;
		}
		List<IDataAreaSetting> existingAreas = getSheetManager().getAreaRanges();

		IDataAreaSetting multiAreaSetting = getMultiAreaSetting();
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

			boolean isDefaultView = "VIEW_DEFAULT".equals(getCurrentView());
			// Leaving the default view picks the relation edit view only when a biz model id is
			// set.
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
}
