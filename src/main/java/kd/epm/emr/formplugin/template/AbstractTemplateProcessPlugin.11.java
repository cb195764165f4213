package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.formula.register.EmrFormulaConfig;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.helper.SpreadJsonHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ITemplateConstant;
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
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
		implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage,
		ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {

	protected static final Log log = LogFactory.getLog(AbstractTemplateProcessPlugin.class);

	/**
	 * 获取维度的可以的点
	 * 
	 * @param panelSign 获取方式sign
	 * @param dimNumber 维度的number getDimByNumber
	 * @return
	 */
	protected Map<String, String> getDimItemMap(String panelSign, String dimNumber) {
		// dimNumber is a key into the number map and is translated before lookup; the error
		// message shows the untranslated key.
		IDimension dimension = getDimByNumber(getNumberMap().get(dimNumber));
		if (dimension == null) {
			throw new KDBizException(
					ResManager.loadKDString("维度%s不存在。", "AbstractTemplateProcessPlugin_42", "epm-emr-formplugin",
							dimNumber));
		}

		return getDynamicPageHelper().getDimMessageMap(panelSign, dimension);
	}

	protected Map<String, String> getPropertyItemMap(String panelSign, String sign) {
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
		List<String> delProperty = getPropertyByHasPropertyDimDrop(source, sorlist);
		// With nothing to delete the area cache is left untouched.
		if (CollectionUtils.isEmpty(delProperty)) {
			return delProperty;
		}
		String sourceNumber = (String) getDynamicPageHelper().getPointBySign(source).get("number");

		String areaCacheKey = getAreaCacheKey();
		String propertyCache = getPageCache().get(areaCacheKey);
		if (StringUtils.isNotEmpty(propertyCache)) {
			List<Map<String, String>> propertyMap = SerializationUtils.fromJsonString(propertyCache, List.class);
			// Every cached area property whose dimnum equals the dropped dimension's number is
			// removed.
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

		List<String> delProperty = Lists.newArrayList();
		// Null source or list yields an empty list rather than an error.
		if (sorlist == null || source == null) {
			return delProperty;
		}
		// 属性页签中有不是属性(也就是维度)的,需要判定维度的是否删除, 属性所属的维度 也要被删除;
		String sourceNumber = (String) getDynamicPageHelper().getPointBySign(source).get("number");
		// Dropping a property never cascades; only a dropped dimension or field removes the
		// properties built on it.
		if (isProperty(source)) {
			return delProperty;
		}
		sorlist.forEach(e -> {
			if (isProperty(e)) {
				EmrPropertyEntry fromSign = getPropertyEntryFromSign(e);
				// A property's reference field takes precedence over its reference dimension. For
				// example, a property with an empty reference field and reference dimension "D1"
				// is dropped when the source number is "D1".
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
		// Returns null both for an unset id and for an id with no view.
		if(IDUtils.isNull(viewId)) {
			return null;
		}
		ViewBean view = getTemplateMemberService().getView(viewId);
		return null!=view?view.getNumber():null;
	}
	

	protected Long getMemberF7ViewId(String f7Key) {
		// The view id is cached under the F7 key with "viewId" appended.
		Long viewId = IDUtils.toLong(getPageCache().get(f7Key+"viewId"));
		return viewId;
	}
	/**
	 * 根据数据区域的浮动设置、关联取数设置及sheet数量确定模板展示类型
	 */
	protected String getTemplateShowType(ISheetManager sm) {
		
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
		// Float outranks relation: an area set with both kinds counts as FIX_FLOAT. MULTI_SHEET is
		// reached only when there are no data areas at all, because any area yields FIX, FIX_FLOAT
		// or FIX_RELA first.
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
		TemplateVersionHelper.formatVersionNumber(template.getVersionNumber());

		OperationTypeEnum op = isAdd ? OperationTypeEnum.ADD : OperationTypeEnum.UPDATE;
		// 生成操作记录
		OperationLogUtil.writeLog(getBizAppId(), template.getDataEntityNumber(), (IOperationTypeInfo) op,
				OperationMsgUtil.getSaveSucTipWithNumber(template.getNumber()), getModelId());
	}

	@Override
	public void updateFormula(Object formulaJson) {
		boolean isupdate = SpreadJsonHelper.updateFormula(formulaJson, getSheetManager());
		// The sheet manager is re-cached only when the helper reports a change.
		if (isupdate) {
			cacheSheetManager();
		}

	}

	/**
	 * In this class it always returns false, so checkHasReportRecord never throws unless a
	 * subclass overrides it.
	 */
	protected boolean hasReportRecord() {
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
		String area = regexFloatAreaSimple() ? getSpreadSelector().getRect() : "ALL";
		Long fidmmodelId = getFidmModel();
		// The model check runs before the save check, so a model without the application reports
		// that first.
		if (Objects.isNull(fidmmodelId)) {
			getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。","AbstractTemplateProcessPlugin_59","epm-emr-formplugin", new Object[0]));
			return;
		}

		// Only an unsaved template with pending changes is blocked. An unchanged new template
		// still opens the form.
		if(!isSavedTemplate() && isDataChanged()) {
			getView().showTipNotification(ResManager.loadKDString("当前报表模板尚未保存，请先保存后再重试。",
					"AbstractTemplateProcessPlugin_62", "epm-emr-formplugin", new Object[0]));
			return;
		}

		// The component form receives the area settings in serialized form, and the template id as
		// a plain value.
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
		// Only the exact return value "success" produces the notification; a null event or any
		// other value is ignored.
		if(cbe != null && "success".equals(cbe.getReturnData())) {
			getView().showSuccessNotification(ResManager.loadKDString("组件保存成功。",
					"AbstractTemplateProcessPlugin_63", "epm-emr-formplugin", new Object[0]));
		}
	}

	private Long getFidmModel() {
		Long fidmModelId = null;
		QFilter filter = new QFilter("model", "=", getModelId());
		DynamicObject fidmModel = QueryServiceHelper.queryOne("fidm_model", "id,number,name", filter.toArray());
		// Null when no record is linked to the current model.
		if(fidmModel!=null){
			fidmModelId = fidmModel.getLong("id");
		}
		return fidmModelId;
	}

	private boolean regexFloatAreaSimple() {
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

	/**
	 * True only when the id is set and a row with that id exists in the template's entity.
	 */
	private Boolean isSavedTemplate(){
		return getTemplateBaseInfo()!= null && IDUtils.isNotNull(getTemplateBaseInfo().getId())
				&& QueryServiceHelper.exists(getTemplateBaseInfo().getDataEntityNumber(), getTemplateBaseInfo().getId());

	}

	public SpreadSelector getRowColSpreadSelector(boolean isRow){
		return getSpreadSelector(isRow?getRowSpreadKey():getColSpreadKey());
	}
	
	@Override
	public void showFormulaPanel(int row, int col) {
		Cell cell = getSheetManager().getSheet().getCell(row, col);
		String formula = cell.getFormula();
		// An empty or null formula has nothing to parse, so the generic picker opens instead.
		if(kd.bos.util.StringUtils.isEmpty(formula)) {
			showFormulaList(formula);
		}else {
			try {
				// Unicode control and format characters are stripped before parsing, and the
				// cleaned text is what the editor receives.
				formula = formula.replaceAll("\\p{C}", "");
				Expression e =  ExcelFormulaParserHelper.parse(formula);
				openFormulaEdit(e,formula);
			}catch (Exception ee) {
				getView().showErrorNotification(ee.getMessage());
			}
		}
		// The row and column are cached even when parsing fails, so handleCallBackFormula writes
		// back to this cell and not to the selector start.
		getPageCache().put("sfr", String.valueOf(row));
		getPageCache().put("sfc", String.valueOf(col));
	}
	
	
	public void openFormulaEdit(Expression e,String formula) {
		// Operator expressions have no single function to guide, so they go to the picker.
		if(e instanceof BinaryOperationExpr) {
			showFormulaList(formula);
		}else if(e instanceof FunctionExpr) {
			// Names are lower-cased with a fixed locale on both sides so the match does not depend
			// on the server locale.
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

		// A linked map keeps the order of the merged page entries.
		Map<String, String> map = new LinkedHashMap<>();
		try {

			Long modelId = getModelId();
			Map<String, IPageDimensionEntry> mergedPageEntries = getSheetManager().getMergedPageEntries(modelId);
			// Relation fields with a resolvable field bean use the field name and skip the
			// dimension lookup. Otherwise the entry falls back to its dimension, if any.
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
		Map<String, String> formulaDynamicItems = new HashMap<>(4);
		// 数据来源获取页面维度
		formulaDynamicItems.put("getpovdim_pagediminfo", toByteSerialized(getPageDimInfoItems()));

		return formulaDynamicItems;
	}

	private void handleCallBackFormula(String returndata) {
		// returnFormula 中的取数公式
		Cell cell = getSheetManager().getSheet().getCell(getSelectorStartRow(), getSelectorStartCol());

		// The selector start cell is used only when no panel cell was cached. Once cached, "sfr"
		// and "sfc" stay in the page cache for later callbacks.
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
		// The formula goes into the server sheet model first, then to the client as an undoable
		// edit. The manager is then re-cached so both copies agree.
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(), Lists.newArrayList(formula));

		cacheSheetManager();
	}

}
