package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * Base plugin for template area setup that applies the results of the member, field, column and
 * property dialogs to the area setting, the page cache and the spread cells.
 */
public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo>
		extends AbstractTemplateBasePlugin<T>
		implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
		ICommunicateBtwForm, MainPage, ITemplateConstant,HideShowSpreadRowCols {


	/**
	 * 关联模型F7选择器返回，更新字段取数范围并刷新单元格显示
	 * @param evt
	 */
	protected void spreadF7ClickCallBack_Rela(ClosedCallBackEvent evt) {
		IDataAreaSetting areaSetting = getMultiAreaSetting();
		RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
		String fieldNumber = null;
		String resultVal = null;
		IScopeInfo scopeInfo = null;

		if (evt.getReturnData() instanceof MultiF7Result) {
			MultiF7Result result = (MultiF7Result) evt.getReturnData();
			fieldNumber = getSpreadF7SelectDimNumber();
			if (result != null) {
				if (StringUtils.isNotEmpty(fieldNumber) && ri != null) {
					// The scope is built only when the selected dimension number and the relation
					// info are both known. The cell text is always the result's string form.
					scopeInfo = getScopeInfoFromF7Result(getRelaFieldMap().get(fieldNumber), result);
				}
				resultVal = result.toString();
			}
		} else if (evt.getReturnData() instanceof String) {//普通成员F7获取结果
			// A string result is a Base64-serialized map. The field number and its scope are read
			// from the keys fieldbeannumber and fieldbeanscope.
			Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) evt.getReturnData());
			fieldNumber = (String) returnMap.get("fieldbeannumber");
			scopeInfo = (IScopeInfo) returnMap.get("fieldbeanscope");
			if (CondFilterHelper.isNotEmptyScope(scopeInfo)) {
				scopeInfo.setFloat(true);
				scopeInfo.setNumber(fieldNumber);
				resultVal = isExpressionDisplay() ? ExpressionTransHelper.trans2ScopeExpr(scopeInfo.getFieldScope()) : CondFilterHelper.transScopeInfo(scopeInfo);
			} else {//空结果处理
				// An empty scope is turned into null so the check below removes the field's stored
				// range instead of saving an empty one.
				scopeInfo = null;
			}
		}

		// Applies only when a field number was resolved and the area has relation info. A null
		// scope removes the field's stored range, so a cleared selection drops it. The cell is
		// rewritten even then, with a null value.
		if (fieldNumber != null && ri != null) {
			if (scopeInfo == null) {
				ri.getFieldScopes().remove(fieldNumber);
			} else {
				ri.getFieldScopes().put(fieldNumber, scopeInfo);
			}

			setDataChanged(true);
			cacheSheetManager();
			SpreadSelector s = getSpreadF7Selector();
			if (s != null)
				getColSpreadContainer().updateCellValue2(
						Collections.singletonList(new OneCell(s.getStartRow(), s.getStartCol(), resultVal)));
		}
	}

	/**
	 * Returns null when the field or its dimension bean is missing. Members are added in the order
	 * they were selected. Member display is applied only when the dialog returned it as a string.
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



	protected void setCurrentBizModel(Long id){
		this.getModel().setValue("currentbizmodel",id);
	}
	protected DynamicObject getCurrentBizModel(){
		return  (DynamicObject)this.getModel().getValue("currentbizmodel");
	}

	protected Long getCurrentBizModelId(){
		return  (Long)this.getModel().getValue("currentbizmodel_id");
	}

	protected Long getBizDomainId() {
		return this.getTemplateBaseInfo().getBusinessDomain();
	}

	protected boolean isRelation() {
		DynamicObject bizModel = getCurrentBizModel();
		// False when no business model is selected.
		return bizModel != null && getModelCache().getBizModelById(bizModel.getLong("id")).isRelationModelOrExtMultiModel();
	}

	protected boolean isEditRelation() {
		return "VIEW_EDITAREA_REL".equals(getCurrentView());
	}

	//返回选择的维度
	protected void colFieldsSettingCallBak(ClosedCallBackEvent closedCallBackEvent) {
		Object backData = closedCallBackEvent.getReturnData();
		if (backData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) backData;
			List<String> newEntries = new ArrayList<>();
			IDataAreaSetting areaSetting = getMultiAreaSetting();
			// Taken from the headers before the new selection is applied, so dimension properties
			// are refreshed whenever the area had property headers before.
			boolean hasProperty = areaSetting.getColHeaders().stream().anyMatch(e -> "Property".equals(e.getType()));
			List<String> selectedFields = col.stream().map(e -> e.getNumber()).collect(Collectors.toList());
			List<IHeaderInfo> newHeaders = calcNewHeaders(selectedFields, areaSetting.getColHeaders());

			//创建新列头
			for (IHeaderInfo headerInfo : newHeaders) {
				if ("RelField".equals(headerInfo.getType())) {
					setDimInfoMapCache(getRelaFieldMap().get(headerInfo.getNumber()), newEntries);
				} else if ("Property".equals(headerInfo.getType())) {
					setDimInfoMapCache(DimPropertyHelper.getPropertyFromHeader(headerInfo), newEntries);
				}
			}

			//插入新列
			RangeModel rangeModel = new RangeModel(areaSetting.getAreaRange());
			int colCount = rangeModel.getColSize();
			// Only the shortfall is inserted. For example, 5 entries in a 3-column area insert 2
			// columns. When an inserted column falls on the area's end column, the area range is
			// widened as well.
			if (newEntries.size() > colCount) {
				int insertColCnt = newEntries.size() - colCount;
				List<Integer> insertCols = TemplateProcessHelper.getInsertIndex2BottomRightArea(getSheetManager().getAreaRanges(), insertColCnt, false);
				//插入到区域边界时，同时调整区域
				insertRowCol(false, insertCols, insertCols.contains(rangeModel.getX_end()));
			}


			//原有的列维度
			List<String> oldEntries = getRelationEntry(false);

			getPageCache().put("col", SerializationUtils.toJsonString(newEntries));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));

			initDimsPanel(true);

			boolean isChange = !newEntries.equals(oldEntries);
			if (isChange) {
				this.needRepaint();
				MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), getMultiAreaSetting(), false);

				syncSettingFromPanel();//从前端面板同步数据最新设置到后端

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
		// Keeps the old header order. It drops relation fields that are no longer selected and
		// property headers whose referenced field is no longer selected, then appends newly
		// selected fields in selection order. For example, old [A, A.p, B] with selection [A, C]
		// gives [A, A.p, C].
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
				// In list mode, the columns needed are the selected properties plus the existing
				// relation columns. Any shortfall is inserted at the area's bottom-right.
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


			// Must run before the area cache key is overwritten below, because it compares the new
			// selection with the cached one.
			boolean isChange = checkPropertyChange(areaCacheKey, selectedPropItems, dimsWithProps);

			if(isChange){
				this.needRepaint();
			}

			List<Map<String, String>> allF7items=new ArrayList<>(16);
			// Existing properties of the area's dimensions or fields are combined with the newly
			// selected ones, so the kept list covers both.
			allF7items = getPropMapsByDimOrFields(dimsWithProps,false);
			allF7items.addAll(selectedPropItems);
			List<String> rowcolList = isRelation() ? getRelationEntry(isRow) : getRowColEntry(isRow);
			// 从已插入属性列表中移除可能被去掉的属性标志
			removeProperty2RowcolList(allF7items, rowcolList, isRow);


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

				// With no properties left, the area's cache entry is dropped instead of storing an
				// empty list.
				getPageCache().remove(areaCacheKey);
			}
			getPageCache().put(isRow ? "row" : "col", SerializationUtils.toJsonString(rowcolList));

			initDimsPanel(true);

			if(isChange) {
				MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()), areaSetting,false);

				syncSettingFromPanel();//从前端面板同步数据最新设置到后端
			}
		}

	}

	/**
	 * In relation mode, dimnum holds a relation field number, and the dimension number comes from
	 * that field's dimension bean. The number and name maps are filled even if the sign ends up
	 * not being inserted.
	 */
	private void addSelProperty2RowcolList(List<String> rowcolList, Map<String, String> numberMap, Map<String, String> nameMap, Map<String, String> f7item) {
		if(rowcolList==null||numberMap==null||nameMap==null||f7item==null){
			return;
		}
		String propNum = f7item.get("number");
		String dimOrFieldNum = f7item.get("dimnum");

		String dimNum=null,fieldNum=null;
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

		// A sign already in the list is not inserted again.
		if (!rowcolList.contains(sign)) {
			//插入到所属维度或字段及其已有属性之后
			int addIndex=-1;
			// Finds the last entry that is the owning dimension or field, or a property
			// referencing it. The new sign goes right after that entry. If no match is found, the
			// sign is not inserted and no property cache is added.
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
	 * Removes signs that belong to the range's dimensions or fields but are missing from the kept
	 * items. Only property entries are taken out of the list, and their dynamic page property
	 * cache is cleared too.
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


	private boolean checkPropertyChange(String areaCacheKey,List<Map<String, String>> returnF7items,List<Map<String, String>> dims){
		String oldDimPropertyJson = getPageCache().get(areaCacheKey);
		String dimPropertyJson = (oldDimPropertyJson == null ? "" : oldDimPropertyJson);

		if (!StringUtils.isEmpty(oldDimPropertyJson)) {
			List<Map<String, String>> allF7Items = (List<Map<String, String>>) SerializationUtils.fromJsonString(oldDimPropertyJson, List.class);
			// The cached items are narrowed to the returned dimensions, so properties of other
			// dimensions do not count as a change.
			List<Map<String, String>> curF7Items = filterPropsByDimOrFields(allF7Items,dims,true);

			dimPropertyJson = SerializationUtils.toJsonString(curF7Items);

		}

		String curDimPropertyJson = SerializationUtils.toJsonString(returnF7items);

		// Compares serialized JSON ignoring case, so item order matters and differences in case
		// alone are not a change.
		return !curDimPropertyJson.equalsIgnoreCase(dimPropertyJson);
	}


	/**
	 * 处理取数条件的返回值：设置单元格的取数范围和显示名称，并切换单元格显示视图
	 */
	protected void handleFieldSettingReturnValue(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		//判断行或者列
		boolean isRow = "rowCellField".equals(closedCallBackEvent.getActionId());
		if (closedCallBackEvent.getReturnData() instanceof String) {//普通成员返回
			boolean isExpression = isExpressionDisplay();
			Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) closedCallBackEvent.getReturnData());
			// The returned map must carry ismetric; a missing value fails on unboxing.
			boolean isMetric = (Boolean) returnMap.get("ismetric");
			String fieldNumber = (String) returnMap.get("fieldbeannumber");
			String fieldName = (String) returnMap.get("fieldbeanname");
			IScopeInfo scopeInfo = (IScopeInfo) returnMap.get("fieldbeanscope");
			SpreadSelector selector = getRowColSpreadSelector(isRow);
			String scopeDisp = CondFilterHelper.transScopeInfo(scopeInfo);
			// Metric fields show the field name before the scope, for example "Amount：scope text";
			// other fields show only the scope text.
			String dispName = isMetric ? fieldName + "：" + scopeDisp : scopeDisp;

			setFieldScopeInfo(selector.getStartRow(), selector.getStartCol(),
					fieldNumber, scopeInfo, dispName, isRow, true);

			// The cell view follows the current display mode: expression view or scope view.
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
		// Does nothing unless both the field number and the scope are given.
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
		ho.setName(dispName);
		spreadContainer.updateCellValue2(Lists.newArrayList(new ICell[]{new OneCell(r, c, ho.getName())}));

		// Generates the float area only when the caller asks for it.
		if (autoGenFloatArea) {
			autoGenerateFloatArea(isRow, true);
		}
	}

	private Boolean isExpressionDisplay = null;

	private Map<String, String> nameMap = null;

	private Map<String, String> numberMap = null;
	
}
