package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo>
		extends AbstractTemplateBasePlugin<T>
		implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
        ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {
	
	/**
	 * 打开浮动设置页面
	 * @param areaSetting
	 * @param isRow
	 * @param row
	 * @param col
	 */
	protected void showFormFieldFloatSetting(IDataAreaSetting areaSetting, boolean isRow, int row, int col) {
		// Without relation area info there is nothing to configure, so no dialog opens. This also
		// covers a null area setting.
		if(areaSetting == null  || areaSetting.getRelationAreaInfo() == null) {
			return;
		}
		RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
		boolean isListMode = areaSetting.isRelationListMode();
		IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col,isRow);
		boolean isMetric = "Metric".equals(hi.getType());
		// fb stays null for measures and for property headers. It is set only for an entity field
		// found by header number.
		BizModelFieldBean fb = isMetric ? null :(hi.isProperty() ? null : getRelaFieldMap().get(hi.getNumber()));
		boolean isEnum = fb!=null && fb.getDataType() == BizModelErDataTypeEnum.ENUMTP;
		
		// Only measures and entity fields can be configured here. Property headers, and field
		// numbers missing from the relation field map, leave fb null and return.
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

		// This is a first value only. In the non-list branch, a measure cell with a number
		// replaces it with the current measure code as the default choice.
		formShowParameter.setCustomParam("fieldbeannumber", fb == null ? null : fb.getNumber());
		if(isMetric) {//度量设置
			formShowParameter.setCaption(ResManager.loadKDString("度量设置","AbstractTemplateProcessPlugin_50","epm-emr-formplugin",new Object[0]));
			formShowParameter.setCustomParam("metricfields", SerializationUtils.toJsonString(ri.getMetrics()));
		}else if(fb!=null) {//字段值设置
			formShowParameter.setCaption(ResManager.loadKDString("%s字段设置","AbstractTemplateProcessPlugin_51","epm-emr-formplugin",new Object[] {fb.getNameString()}));
		}
		
		// List mode with an entity field reads the scope by field number and returns through
		// "spreadF7Click_rela". Every other case sends float start positions and the cell scope,
		// and returns through "rowCellField" or "colCellField".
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
		
		// The measure check comes first, so a measure in list mode still reports "metricscope".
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
		f7Param.setMultiSelect(true);
		f7Param.setShowCustomProperty(true);
		f7Param.setShowTextAndTimeProp(true);
		f7Param.setEnableView(true);
		f7Param.setClearSelectWhenChangeView(false);
		f7Param.setReturnAllData(true);
		f7Param.setVerifyPermission(true);

		// The variable option is checked against the field number when there is one, otherwise
		// against the dimension number.
		f7Param.setShowVar(TemplateProcessHelper.canSetVar(getModelId(), dsa,
				StringUtils.isNotEmpty(fieldNumber) ? fieldNumber : dimNumber));

		// When the header has scope info, its member list drives preselection and the header's own
		// number is ignored. Without scope info, a single member or variable is preselected from
		// the number and quote type.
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
						// A variable is preselected as the "current" variable of the dimension,
						// shifted by the header's offset.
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
		IDataAreaSetting dataAreaSetting = getMultiAreaSetting();
		CellArea cellArea = new CellArea(dataAreaSetting.getAreaRange());//获取区域范围
		List<IHeaderInfo> headerInfos = isRow ? dataAreaSetting.getRowHeaders():dataAreaSetting.getColHeaders();
		// For row headers the column picks the header and the row is relative to the area start.
		// The reverse applies to column headers. Example: an area starting at row 5 and r = 7
		// gives area index 2.
		int headerIndex = isRow ? c : r; 
		int areaRowColIndex = isRow ? (r - cellArea.getR()) : (c - cellArea.getC());

		// Negative indexes and a header index past the header list make it return false without
		// changing anything.
		if(headerIndex < 0 || areaRowColIndex < 0 || headerIndex >= headerInfos.size()) {
			return false;
		}

		// This replaces the object at that position. A null ho clears it.
		headerInfos.get(headerIndex).getHeaderObjects().set(areaRowColIndex, ho);
		
		// List mode rebuilds the cached sheet manager instead of copying float offsets.
		if(dataAreaSetting.isRelationListMode()) {//列表模式，重新缓存区域
			cacheSheetManager();
		}else if(ho!=null && ho.getScopeInfo() != null) {//如果存在浮动，则处理其中一行或一列的浮动，其他复制同样处理
			int floatOffset = ho.getScopeInfo().getFloat_offset();//浮动偏移
			// The float offset is copied to the same row or column position in every other header
			// that has a scope, so they stay aligned. A negative offset is not copied.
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
		// Lookups are skipped while editing relations and for sources other than the row and
		// column spreads.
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
				// In relation mode the member list is also filtered by the header's relation
				// field.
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
			// While editing relations, only clearing acts: an empty number or name clears the
			// column's scope and its cell text. A non-empty pick is ignored.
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
		
		// The dimension or field number is cached before the model changes, so later F7 handling
		// can read it back.
		cacheSpreadF7SelectDimNumber(dimOrFieldNum);
		
		// A zero id, or both name and number empty, is treated as clearing the cell, so null is
		// written to the model.
		if (arg.getId()!=0L && (!StringUtils.isEmpty(arg.getName())|| !StringUtils.isEmpty(arg.getNumber()))) {
			final IDimensionMember dimMem = getTemplateMemberService().getDimMember(dimNum,null, arg.getId());
			updateTemplateModel_fix(arg.getR(), arg.getC(), Lists.newArrayList(dimMem), isRow);
		} else {
			updateTemplateModel_fix(arg.getR(), arg.getC(), null, isRow);
		}
		// The model is cached before the cell text is written and float areas are regenerated, so
		// both work from the updated model.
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
		// This key is shared with cacheSpreadF7SelectDimNumber and holds the last dimension or
		// field number chosen on the spread.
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
		// Enabling is the inverse of hiding, so hidden areas also disable their toolbar items.
		getView().setEnable(!isHide, getToolBarItems(type));
		SpreadClientInvoker.invokeSpreadMenuItems(getClientViewProxy(), this.getSpreadKey(), isHide);
	}
	
	protected void openTemplatePage() {
		String caption = ResManager.loadKDString("报表模板","AbstractTemplateProcessPlugin_14","epm-emr-formplugin",new Object[0]);
		// A cloned base info is serialized so the dialog cannot change the live template info.
		openTemplateBaseInfoPage("btn_baseinfo",caption,OperationStatus.EDIT, getModelId(), (formShowParameter) -> {
			formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO", TemplateInfo.toByteSerialized(getTemplateBaseInfo().cloneBaseInfo()));
			formShowParameter.setCustomParam("hasAreaSettings", hasAreaSettings());
		});
		// The business domain id is cached as a string.
		getPageCache().put("bizDomainId", getBizDomainId()+"");
	}

	// 显示浮动设置
	protected void showFormFloatSetting() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(getFloatettingShowForm());

        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		formShowParameter.setCustomParam("arearanges", SerializationUtils.serializeToBase64(getSheetManager().getAreaRanges()));
		List<IDataAreaSetting> bySelect = getMultiAreaSettingsBySelect();
		// 取选中的第一个
		if (CollectionUtils.isNotEmpty(bySelect)) {
			// Only the first selected area is passed. With no selection, "areaSetting" is left
			// unset.
			formShowParameter.setCustomParam("areaSetting", bySelect.get(0).getAreaRange());
		}

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}
	
	/**
	 * 打开浮动排序设置页面
	 */
	protected void showFormSortSetting() {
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

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(getFloatParameterSettingForm());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// 全部区域范围列表
		List<IDataAreaSetting> dataAreaSettingList = getSheetManager().getAreaRanges();
		// 与当前选中区域相交的区域范围
		List<IDataAreaSetting> selDsaList = TemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), dataAreaSettingList);
		// 行或列有浮动的区域
		if (CollectionUtils.isNotEmpty(selDsaList)) {
			// First keep only the intersecting areas that float in rows or columns. This decides
			// whether the dialog opens at all.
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
	 * Subclasses can override these form ids to open their own dialogs.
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

	/**
	 * By default no common page dimensions form is used.
	 */
	protected String getCommonPageDimsForm() {
		return null;
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the basedata editor keyed "spreadf7" is sent to the spread hook. Other keys get no
		// handling here.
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
		// The cast assumes every F7 source reaching this listener is a BasedataEdit.
		final String key = ((BasedataEdit) e.getSource()).getKey();
		final String dimNumber = getCurrentDimNumber(key);
		final Long viewId = getMemberF7ViewId(key);
		// The spread F7 is excluded. Other selectors remember their view per dimension number in
		// the page cache, and a later pick overwrites the earlier one.
		if(!"spreadf7".equals(key) && IDUtils.isNotNull(viewId) && StringUtils.isNotEmpty(dimNumber)) {
			// 选择后将视角缓存下来
			Map<String,Long> areaPVDimViews = null;
			String areaPVDimViewsStr = getPageCache().get("areaPVDimViews");
			if(StringUtils.isNotEmpty(areaPVDimViewsStr)) {
				// The map is stored as JSON, so it is read back and written again to add one
				// entry.
				areaPVDimViews = SerializationUtils.fromJsonString(areaPVDimViewsStr, Map.class);
			}else {
				areaPVDimViews = new HashMap<String, Long>(16);
			}
			areaPVDimViews.put(dimNumber, viewId);
			getPageCache().put("areaPVDimViews", SerializationUtils.toJsonString(areaPVDimViews));
		}
	}
	
	@Override
	public long getModelId() {
		// The show parameter is read first and the page cache is the fallback.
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
}
