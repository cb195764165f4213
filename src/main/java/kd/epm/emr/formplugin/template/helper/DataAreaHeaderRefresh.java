/*
 * Rebuilds the display names of a data area's row and column headers from the model's dimensions,
 * relation fields, metrics and member properties. refreshHeaderDisplays is the entry point: it
 * runs the per-header refreshers over the row headers and then the column headers, fills property
 * rows from the members in dimension rows, and last rewrites relation-field scope objects on the
 * column headers. Three flags set at construction steer every pass: onlyHeaderInfo limits work to
 * header names, isExpression switches from localized text to expression text, and forceRefresh
 * lets existing object names be overwritten. The relation field map, the property list and float
 * start positions are fetched on first use and kept for the life of the instance.
 */
package kd.epm.emr.formplugin.template.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.dimension.RowColDimMember;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.formplugin.template.service.EmrTemplateMemberService;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class DataAreaHeaderRefresh {

	private Long modelId;
	private IDataAreaSetting areaSetting;
	/**
	 * When true, header names are refreshed but the names of their header objects are left as they
	 * are.
	 */
	private boolean onlyHeaderInfo = false;
	/**
	 * Selects expression text from ExpressionTransHelper instead of localized display text for
	 * scope and member names.
	 */
	private boolean isExpression = false;
	/**
	 * When true, skipRefresh never skips, so names already present on header objects are
	 * recomputed.
	 */
	private boolean forceRefresh = false;

	public static DataAreaHeaderRefresh getInstance(Long modelId, IDataAreaSetting areaSetting) {
		return new DataAreaHeaderRefresh(modelId, areaSetting);
	}

	public static DataAreaHeaderRefresh getInstance(Long modelId, IDataAreaSetting areaSetting,
			boolean onlyHeaderInfo) {
		return new DataAreaHeaderRefresh(modelId, areaSetting, onlyHeaderInfo);
	}

	public static DataAreaHeaderRefresh getInstance(Long modelId, IDataAreaSetting areaSetting, boolean onlyHeaderInfo,
			boolean isExpression,boolean forceRefresh) {
		return new DataAreaHeaderRefresh(modelId, areaSetting, onlyHeaderInfo, isExpression,forceRefresh);
	}

	private DataAreaHeaderRefresh(Long modelId, IDataAreaSetting areaSetting) {
		this.modelId = modelId;
		this.areaSetting = areaSetting;
	}

	private DataAreaHeaderRefresh(Long modelId, IDataAreaSetting areaSetting, boolean onlyHeaderInfo) {
		this.modelId = modelId;
		this.areaSetting = areaSetting;
		this.onlyHeaderInfo = onlyHeaderInfo;
	}

	private DataAreaHeaderRefresh(Long modelId, IDataAreaSetting areaSetting, boolean onlyHeaderInfo,
			boolean isExpression,boolean forceRefresh) {
		this.modelId = modelId;
		this.areaSetting = areaSetting;
		this.onlyHeaderInfo = onlyHeaderInfo;
		this.isExpression = isExpression;
		this.forceRefresh = forceRefresh;
	}

	/**
	 * The relation-field pass runs last, so the objects it places at index 1 of relation-field
	 * column headers are the final ones; nothing is done when the area setting is null.
	 */
	public void refreshHeaderDisplays() {
		if (areaSetting != null) {
			refreshHeaderDisplays(true, areaSetting.getRowHeaders());
			refreshHeaderDisplays(false, areaSetting.getColHeaders());

			refreshMemberProperties(areaSetting.getRowHeaders());
			refreshMemberProperties(areaSetting.getColHeaders());
			if (areaSetting.getRelationAreaInfo() != null) {
				refreshFieldScopeDisplays(areaSetting.getColHeaders(), areaSetting.getRelationAreaInfo().getFieldScopes());
			}
		}
	}

	/**
	 * Each non-null header goes through all four refreshers, and each checks the header type
	 * itself; a relation-field header with a referenced dimension reaches refreshDimensionInfo
	 * both directly and again through refreshFieldInfo.
	 */
	protected void refreshHeaderDisplays(boolean isRow, List<IHeaderInfo> headerInfos) {
		for (int i = 0; i < headerInfos.size(); i++) {
			IHeaderInfo info = headerInfos.get(i);
			if (info != null) {
				// 维度
				refreshDimensionInfo(isRow,info);
				// 字段
				refreshFieldInfo(isRow, info);
				// 指标字段
				refreshFieldMetricInfo(isRow,info);
				// 属性列
				refreshPropHeader(info);
			}
		}
	}

	/**
	 * Fills only a blank name of a Property header that has a number and a referenced dimension,
	 * using the matching entry among all model properties; an existing name is kept even under
	 * forceRefresh.
	 */
	private void refreshPropHeader(IHeaderInfo info) {
		if (StringUtils.isEmpty(info.getName())
				&& "Property".equals(info.getType())
				&& info.getNumber() != null
				&& info.getRefDimension() != null) {
			PropertyEntry prop = DimPropertyHelper.getPropertyEntry(info.getRefDimension(),
					info.getNumber(),
					info.getRefField(),
					getAllPropertys());
			if (prop != null) {
				info.setName(prop.getName());
			}
		}

	}

	/**
	 * The dimension number comes from the header number for Dimension headers and from the
	 * referenced dimension for RelField headers; other types, or a dimension the service cannot
	 * find, return without changes.
	 */
	private void refreshDimensionInfo(boolean isRow,IHeaderInfo info) {
		if (info == null) {
			return;
		}
		boolean isDimHeader = "Dimension".equals(info.getType());
		boolean isFieldHeader = "RelField".equals(info.getType());
		// 维度
		String dimNumber = isDimHeader ? info.getNumber()
				: isFieldHeader ? info.getRefDimension() : null;

		IDimension dimension = getDimByNumber(dimNumber);
		if (dimension == null) {
			return;
		}
		// 名称
		if (isDimHeader) {
			// Dimension headers always take the dimension's name, regardless of forceRefresh.
			info.setName(dimension.getName());
		}

		// headerObjects: 仅刷新名称
		if (onlyHeaderInfo || CollectionUtils.isEmpty(info.getHeaderObjects())) {
			return;
		}
		for (int i = 0; i < info.getHeaderObjects().size(); i++) {
			IHeaderObject headerObject = info.getHeaderObjects().get(i);
			if (headerObject == null) {
				continue;
			}

			if (skipRefresh(headerObject.getName())) {
				continue;
			}
			// Float scopes are shown as an expression, or as the localized float-range label
			// wrapping the member display text of the scope's row/column dimension entry.
			if (headerObject.getScopeInfo() != null && headerObject.getScopeInfo().isFloat()) { // 浮动范围
				if (isExpression) {
					headerObject.setName(
							ExpressionTransHelper.transScopeInfo2Expr(getModelId(), false, isListMode(), getValidRowFloatStartPos(isRow),
							headerObject.getScopeInfo()));
				} else {
					headerObject.setName(
							ResManager.loadKDString("浮动范围：%s", "DataAreaHeaderRefresh_1", "epm-emr-formplugin",
									getMembShowInfo(dimNumber, headerObject.getScopeInfo().getRowColDimensionEntry())));
				}
			} else {
				// 维度成员
				IBaseEntry member = getTemplateMemberService().
						getMemberEntry(QuoteTypeEnum.getByValule(headerObject.getType()),
								dimNumber,
								headerObject.getNumber(),
								headerObject.getViewNumber());

				// If no member is found by quote type, dimension, number and view, the existing
				// name stays; otherwise VarLogicHelper builds it from the member name, number,
				// quote type and offset.
				if (member != null) {
					headerObject.setName(VarLogicHelper.getNameByOffset(
							member.getName(),
							member.getNumber(),
							headerObject.getType(),
							headerObject.getOffset(),
							isExpression));
				}
			}
		}
	}
	
	/**
	 * Only RelField headers whose number is in the relation field map are touched; the header name
	 * becomes the field name even when onlyHeaderInfo is set.
	 */
	private void refreshFieldInfo(boolean isRow,IHeaderInfo info) {
		if (info == null || !"RelField".equals(info.getType())) {
			return;
		}
		// 关联字段
		BizModelFieldBean fb = getRelaFieldMap().get(info.getNumber());
		if (fb == null) {
			return;
		}
		info.setName(fb.getNameString());
		if (onlyHeaderInfo) {
			return;
		}
		String dimNumber = info.getRefDimension();
		// A field tied to a dimension refreshes its objects as dimension members; a plain field
		// rewrites only objects that carry a field scope.
		if(StringUtils.isNotEmpty(dimNumber)){
			refreshDimensionInfo(isRow,info);
		}else{
			if (CollectionUtils.isEmpty(info.getHeaderObjects())) {
				return;
			}
			for (int i = 0; i < info.getHeaderObjects().size(); i++) {
				IHeaderObject headerObject = info.getHeaderObjects().get(i);
				if (headerObject == null) {
					continue;
				}
				if (skipRefresh(headerObject.getName())) {
					continue;
				}
				if(headerObject.getScopeInfo() != null){
					IScopeInfo scopeInfo = headerObject.getScopeInfo();
					if(scopeInfo.getFieldScope() != null) {
						headerObject.setName(getFieldScopeDisplay(isRow,info,scopeInfo));
					}
				}
			}
		}
	}
	
	/**
	 * Expression mode passes the header's metric-field flag to the expression builder; otherwise a
	 * sum scope shows its sum title, a float scope is wrapped in the float-range label, and any
	 * other scope is shown as plain condition text.
	 */
	private String getFieldScopeDisplay(boolean isRow,IHeaderInfo info, IScopeInfo scopeInfo) {
		if(info == null || scopeInfo == null) {
			return null;
		}
		boolean isSum = scopeInfo.getFieldScope() != null && scopeInfo.getFieldScope().isSum();
		boolean isFloat = scopeInfo.isFloat();
		
		if(isExpression) {
			String dispValue = ExpressionTransHelper.transScopeInfo2Expr(getModelId(),
					info.isMetricField(),
					isListMode(),
					getValidRowFloatStartPos(isRow),
					scopeInfo);
			return dispValue;
		} else {
			String dispValue = isSum ?
					scopeInfo.getFieldScope().getSumTitle() :
					isFloat ? ResManager.loadKDString("浮动范围：%s", "DataAreaHeaderRefresh_1", "epm-emr-formplugin", 
							CondFilterHelper.transScopeInfo(scopeInfo)) :
						CondFilterHelper.transScopeInfo(scopeInfo);
			return dispValue;
		}
	}

	/**
	 * Float start positions per axis, computed once per instance; later changes to the area
	 * setting's float rows or columns are not reflected.
	 */
	private Map<Boolean, List<String>> floatStartPosCache = new HashMap<>(2);
	
	/**
	 * Row-side indexes are converted with ExcelUtils.int2pos, while column-side indexes become
	 * one-based numbers, so column index 0 yields "1".
	 */
	private List<String> getValidRowFloatStartPos(boolean isRow) {
		if(floatStartPosCache.containsKey(isRow)) {
			return floatStartPosCache.get(isRow);
		}
    	List<String> floatStartPosList = new ArrayList<>(16);
    	for (Integer idx : TemplateProcessHelper.getValidFloatStartRowOrCols(areaSetting,isRow)) {
    		floatStartPosList.add(isRow?ExcelUtils.int2pos(idx):String.valueOf((idx+1)));
		}
    	floatStartPosCache.put(isRow, floatStartPosList);
		return floatStartPosList;
	}
	
	/**
	 * A Metric header with a blank name gets the metric quote type's name; each unnamed object is
	 * then rebuilt from its field and scope.
	 */
	private void refreshFieldMetricInfo(boolean isRow,IHeaderInfo info) {
		if (info == null || !"Metric".equals(info.getType())) {
			return;
		}
		if (StringUtils.isEmpty(info.getName())) {
			info.setName(QuoteTypeEnum.METRIC.getName());
		}
		if(onlyHeaderInfo){
			return;
		}
		if (CollectionUtils.isEmpty(info.getHeaderObjects())) {
			return;
		}
		for (int i = 0; i < info.getHeaderObjects().size(); i++) {
			IHeaderObject headerObject = info.getHeaderObjects().get(i);
			if (headerObject == null) {
				continue;
			}
			if (skipRefresh(headerObject.getName())) {
				continue;
			}
			String name = null;
			if (isExpression) {
				name = ExpressionTransHelper.transScopeInfo2Expr(getModelId(), 
						info.isMetricField(), 
						isListMode(),
						getValidRowFloatStartPos(isRow), 
						headerObject.getScopeInfo());
			} else {
				// Non-expression text is the field name, then "：" and the scope's condition text,
				// so field name F and scope text S give "F：S"; with neither, the name becomes an
				// empty string.
				StringBuilder dispValue = new StringBuilder();
				BizModelFieldBean fb = getRelaFieldMap().get(headerObject.getNumber());
				if (fb != null) {
					dispValue.append(fb.getNameString());
				}
				if (headerObject.getScopeInfo() != null) {
					dispValue.append("：").append(CondFilterHelper.transScopeInfo(headerObject.getScopeInfo()));
				}
				name = dispValue.toString();
			}
			headerObject.setName(name);
		}
	}

	/**
	 * Loaded on demand; because emptiness is the reload test, an empty result is fetched again on
	 * the next call.
	 */
	private List<PropertyEntry> allPropertys = null;

	public List<PropertyEntry> getAllPropertys() {
		if (CollectionUtils.isEmpty(allPropertys)) {
			allPropertys = getTemplateMemberService().getAllPropertys(null);
		}
		return allPropertys;
	}

	/**
	 * A blank number skips the service call and yields null.
	 */
	private IDimension getDimByNumber(String dimNumber) {
		IDimension dimension = null;
		if (StringUtils.isNotEmpty(dimNumber)) {
			dimension = getTemplateMemberService().getDimension(dimNumber);
		}
		return dimension;
	}

	/**
	 * For each RelField column header with a number whose field has an entry in the scope map, the
	 * object at index 1 is replaced; the list must already hold at least two entries, since
	 * List.set throws otherwise. Index 1 is the object RowColSpreadCellUpdater shows in row 1 of
	 * the list-mode column spread.
	 */
	protected void refreshFieldScopeDisplays(List<IHeaderInfo> headerInfos, Map<String, IScopeInfo> scopesMap) {
		if (CollectionUtils.isEmpty(headerInfos) ||
				MapUtils.isEmpty(scopesMap)) {
			return;
		}
		headerInfos.forEach(info -> {
			if (!"RelField".equals(info.getType())) {
				return;
			}
			if (info.getNumber() == null) {
				return;
			}

			BizModelFieldBean fieldBean = getRelaFieldMap().get(info.getNumber());
			if (fieldBean != null) {
				info.setName(fieldBean.getNameString());

				if (scopesMap.containsKey(fieldBean.getNumber())) {
					IScopeInfo scopeInfo = scopesMap.get(fieldBean.getNumber());

					IHeaderObject ho;
					IRowColDimensionEntry pe = scopeInfo.getRowColDimensionEntry();
					// With a row/column dimension entry, the name is the member display text under
					// the field's dimension and the new object keeps the entry's view; otherwise
					// it is the scope's expression, built without float start positions, or its
					// condition text.
					if (pe != null) {// 维度成员
						ho = new HeaderObject(false,
								fieldBean.getNumber(),
								getMembShowInfo(fieldBean.getDimensionBean().getNumber(), pe), 
								QuoteTypeEnum.FIELD.getValue());
						
						ho.setViewId(pe.getViewId());
						ho.setViewNumber(pe.getViewNumber());
					} else {
						String name = isExpression ? ExpressionTransHelper.transScopeInfo2Expr(getModelId(),
								false,
								isListMode(),
								null,
								scopeInfo)
								: CondFilterHelper.transScopeInfo(scopeInfo);
						ho = new HeaderObject(false, fieldBean.getNumber(), name, QuoteTypeEnum.FIELD.getValue());
					}
					info.getHeaderObjects().set(1, ho);
				}
			}
		});
	}

	/**
	 * Copies the entry's view and members into a RowColDimMember; an entry with no members leads
	 * to an empty string from the overload below.
	 */
	protected String getMembShowInfo(String dimNumber, IPageDimensionEntry pe) {
		RowColDimMember member = null;
		if (pe != null && CollectionUtils.isNotEmpty(pe.getMembers())) {
			member = new RowColDimMember();
			member.setViewId(pe.getViewId());
			member.setViewNumber(pe.getViewNumber());
			member.getMembers().addAll(pe.getMembers());
		}
		return getMembShowInfo(dimNumber, member);
	}

	/**
	 * Empty string when the dimension number is blank or no member holder is given.
	 */
	protected String getMembShowInfo(String dimNumber, RowColDimMember emrRowColDimMember) {
		if (StringUtils.isNotEmpty(dimNumber) && emrRowColDimMember != null) {
			return TemplateProcessHelper.getMemberShowInfo(getModelId(), dimNumber, emrRowColDimMember.getMembers());
		}
		return "";
	}

	/**
	 * Property headers are grouped by referenced field, else by referenced dimension, then by
	 * property number, with a later header replacing an earlier one of the same number; property
	 * headers with neither reference are ignored. Each dimension header records the positions of
	 * its non-null objects, and the property group under its number is then filled at those same
	 * positions.
	 */
	protected void refreshMemberProperties(List<IHeaderInfo> headerInfos) {
		if (CollectionUtils.isEmpty(headerInfos)) {
			return;
		}
		Map<String, Map<String, IHeaderInfo>> propHeadersMap = new HashMap<>(16);// <维度/字段编码, <属性编码, 属性表头>>
		Map<String, Set<Integer>> memIndexes = new HashMap<>(16); 								// <维度编码, 属性行下标数组>

		List<IHeaderInfo> dimHeaders = new LinkedList<>();
		for (IHeaderInfo headerInfo : headerInfos) {
			if ("Property".equals(headerInfo.getType())) {
				if (headerInfo.getRefField() != null) {
					Map<String, IHeaderInfo> ph = propHeadersMap.computeIfAbsent(headerInfo.getRefField(), f -> new HashMap<>());
					ph.put(headerInfo.getNumber(), headerInfo);
				} else if (headerInfo.getRefDimension() != null) {
					Map<String, IHeaderInfo> ph = propHeadersMap.computeIfAbsent(headerInfo.getRefDimension(), f -> new HashMap<>());
					ph.put(headerInfo.getNumber(), headerInfo);
				}
			} else if (headerInfo.isDimension()) {
				dimHeaders.add(headerInfo);

				List<IHeaderObject> headerObjects = headerInfo.getHeaderObjects();
				Set<Integer> indexes = new HashSet<>(16);
				for (int i = 0; i < headerObjects.size(); i++) {
					if (headerObjects.get(i) != null) {
						indexes.add(i);
					}
				}
				memIndexes.put(headerInfo.getNumber(), indexes);
			}
		}

		for (IHeaderInfo headerInfo : dimHeaders) {
			updateMemProps(headerInfo, memIndexes.get(headerInfo.getNumber()), propHeadersMap);
		}
	}

	/**
	 * Property rows are aligned by position with the dimension row: the object at index i of each
	 * property header shows that property of the member at index i of the dimension header.
	 * Nothing happens unless property headers are grouped under this header's number.
	 */
	protected void updateMemProps(IHeaderInfo dimHeader, Set<Integer> indexes,
			Map<String, Map<String, IHeaderInfo>> propHeadersMap) {
		if (dimHeader == null || CollectionUtils.isEmpty(indexes) ||
				MapUtils.isEmpty(propHeadersMap) ||
				!propHeadersMap.containsKey(dimHeader.getNumber())) {
			return;
		}
		String dimOrFieldNumber = dimHeader.getNumber();
		String dimNumber = dimHeader.getDimNumber();
		List<IHeaderObject> headerObjects = dimHeader.getHeaderObjects();

		Set<Pair<String, String>> viewMemNumbers = new HashSet<>(16);
		indexes.forEach(i -> {
			IHeaderObject ho = headerObjects.get(i);
			if (ho != null && ho.getNumber() != null) {
				viewMemNumbers.add(Pair.onePair(ho.getViewNumber(), ho.getNumber()));
			}
		});
		Map<String, IHeaderInfo> ph = propHeadersMap.get(dimOrFieldNumber);
		// Property numbers starting with "sys#" are also requested as system properties.
		Set<SysPropEnum> sysProps = ph.values().stream()
				.filter(e -> e.getNumber().startsWith("sys#"))
				.map(e -> SysPropEnum.getByValue(e.getNumber()))
				.collect(Collectors.toSet());

		// The result is keyed by member number, then property number, and values are matched back
		// by member number only.
		Map<String, Map<String, String>> memPropValues = getTemplateMemberService().getMemberPropValues(
				dimNumber, viewMemNumbers,sysProps);

		String propNum;
		IHeaderInfo propHeader;
		// A missing member, a member without values, or a missing property value sets the property
		// object to null, so values from an earlier refresh do not remain.
		for (Integer i : indexes) {
			IHeaderObject ho = headerObjects.get(i);
			if (ho == null) {// 表头为null，属性行对应值也为空
				ph.forEach((k, v) -> {
					v.getHeaderObjects().set(i, null);
				});
				continue;
			}

			Map<String, String> propValues = memPropValues.get(ho.getNumber());
			if (propValues != null) {
				for (Map.Entry<String, IHeaderInfo> entry : ph.entrySet()) {
					propNum = entry.getKey();
					propHeader = entry.getValue();
					String val = propValues.get(propNum);
					if (val != null) {
						propHeader.getHeaderObjects().set(i,
								new HeaderObject(false, propNum, val, QuoteTypeEnum.PROPERTY.getValue()));
					} else {
						propHeader.getHeaderObjects().set(i, null);
					}
				}
			} else {// 成员没设置属性值
				ph.forEach((k, v) -> {
					v.getHeaderObjects().set(i, null);
				});
			}
		}
	}

	/**
	 * The service comes from EmrTemplateMemberService for this model on each call.
	 */
	private ITemplateMemberService getTemplateMemberService() {
		return EmrTemplateMemberService.getInstance(getModelId());
	}

	private Map<String, BizModelFieldBean> relaFieldMap = null;

	/**
	 * Built once from the model id and the area's business model number, so it needs a non-null
	 * area setting.
	 */
	protected Map<String, BizModelFieldBean> getRelaFieldMap() {
		if (relaFieldMap == null) {
			relaFieldMap = RelationModelBeanProvider.getFieldBeanMap(getModelId(), areaSetting.getBizModelNum());
		}
		return relaFieldMap;
	}

	public Long getModelId() {
		return modelId;
	}

	/**
	 * A non-empty existing name is kept unless forceRefresh is set; a null or empty one is always
	 * recomputed.
	 */
	public boolean skipRefresh(String checkValue) {
		if(forceRefresh) {
			return false;
		}
		// 非空就不做自动刷新
		return StringUtils.isNotEmpty(checkValue);
	}
	
	/**
	 * List mode is false when there is no area setting.
	 */
	public boolean isListMode() {
		return areaSetting == null ? false : areaSetting.isRelationListMode();
	}
	
}
