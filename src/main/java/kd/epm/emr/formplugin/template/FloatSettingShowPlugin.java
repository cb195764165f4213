/*
 * Shows, read-only, how each floating data area of a template is set up. The area settings come
 * serialized in the form parameter, and the ones that have float infos fill the area combo. For
 * every such area a set of entry rows is built once and kept Base64-serialized in the page cache,
 * along with two lookup maps: the dimension order per area, and the members per area-and-column
 * key. Choosing an area reloads that area's rows into either the multi-dimension grid or the
 * relation grid and hides the other. Clicking a member cell opens the member F7 preselected with
 * that cell's members, and typed edits to those cells are reverted.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.service.impl.TemplateMemberServiceImpl;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.emr.formplugin.template.service.EmrTemplateMemberService;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.enums.RangeF7PropertyCataEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.SpreadAreaUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 浮动设置展示
 *
 */
public class FloatSettingShowPlugin extends AbstractEmrBaseFormPlugin implements ITemplateConstant {

	public static final String ENTRYENTITY="mentryentity";
	public static final String RENTRYENTITY="rentryentity";
	public static final String BTN_CANCEL="btn_cancel";
	public static final String AREARANGES="arearanges";

	/**
	 * Area range to its ordered list of dimension numbers; the dimension at position i is shown in
	 * column field i. It is replaced by a fresh copy from the page cache on each
	 * getFloatDimInfoMap call.
	 */
	private Map<String,List<String>> floatDimInfoMap = null;

	/**
	 * Members per cell, keyed by float area string plus "fieldN" for multi-dimension rows, or plus
	 * the dimension number for relation rows. It is re-read from the page cache on each
	 * getFloatMemberInfoMap call.
	 */
	private Map<String,List<IDimensionMember>> floatMemberInfoMap = null;

	/**
	 * Setting of the area selected in the combo, resolved lazily by getCurrentAreaSetting and
	 * reset to null when the combo changes.
	 */
	private IDataAreaSetting areaSetting = null;
	private List<IDataAreaSetting> areaSettings = null;

	public static final String CACHE_FLOAT_SETTINGS="cacheFloatSettings";
	public static final String CACHE_FLOAT_DIM="cache_float_dim";
	public static final String CACHE_FLOAT_MEMBER="cache_float_member";
	public static final String FIELD="field";
	public static final String FLOATAREAS="floatareas";
	public static final String SORTDIRECTION="sortdirection";
	public static final String ROWCOUNT="rowcount";
	/**
	 * Number of column fields field0 to field19 that get click listeners; in setEntryData a
	 * dimension at index 20 or above gets no cell.
	 */
	public static final int maxCount=20;
	public static final String RFLOATAREAS="rfloatareas";
	public static final String RSORTDIRECTION="rsortdirection";
	public static final String RFIELD="rfield";
	public static final String RFIELDNUMBER="rfieldnumber";
	public static final String TYPE="type";
	/**
	 * TYPE is set to "0" for metric rows and rows whose header is a dimension, and to "1" for
	 * other matching headers.
	 */
	public static final String TYPE_MULTI="0";
	public static final String TYPE_RELA="1";
	public static final String METRIC="metric";
	public static final String TRUE="1";
	public static final String FALSE="0";
	public static final String RANGE="range";
	public static final String POSITION="position";
	/**
	 * Sort direction code: "1" for floats along rows, "0" for floats along columns.
	 */
	public static final String ROW_DIRECTION="1";
	public static final String COL_DIRECTION="0";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTN_CANCEL});
		addClickListeners(new String[] {RANGE});
		// Builds the keys field0 to field19 so every possible dimension column opens the F7 on
		// click.
		List<String> filedList=new ArrayList<>(maxCount);
		for(int i=0;i<maxCount;i++){
			filedList.add(FIELD+i);
		}
		addClickListeners(filedList.toArray(new String[filedList.size()]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The cache must be built before loadFloatAreaInfos, because loading reads the rows from
		// CACHE_FLOAT_SETTINGS.
		initAreaCombos();
		initCacheAreaInfos();
		loadFloatAreaInfos();
	}
	/**
	 * Keys whose change events are skipped; this is set just before a value is written back so the
	 * write does not revert itself again.
	 */
	private Set<String> ignoreChangeProperties = null;
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(ignoreChangeProperties!=null && ignoreChangeProperties.contains(key)) {
			return;
		}
		// Only the first change in the set is used; its old value is what gets restored below.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (key) {
			case "dataareas":
				// Dropping the cached setting makes getCurrentAreaSetting resolve it again from
				// the new combo value.
				areaSetting = null;
				loadFloatAreaInfos();
				break;
			default:
				// Member cells are display only: the typed value is replaced by the old one on the
				// selected row, so a row must be selected.
				if (key.contains(FIELD)) {
					ignoreChangeProperties = Collections.singleton(key);
					EntryGrid eg = this.getControl(ENTRYENTITY);
					this.getModel().setValue(key, oldValue, eg.getSelectRows()[0]);
				}
				if (RANGE.equals(key)) {
					ignoreChangeProperties = Collections.singleton(key);
					EntryGrid eg = this.getControl(RENTRYENTITY);
					this.getModel().setValue(key, oldValue, eg.getSelectRows()[0]);
				}
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Matches field0 to field19 and the relation range cell; the cancel button just closes the
		// view.
		if(key.contains(FIELD)|| key.equals(RANGE)){
			openMemberF7(key);
		}else if (BTN_CANCEL.equals(key)) {
			this.getView().close();
		}
	}

	private void openMemberF7(String key){
		if(key.contains(FIELD)){
			openMemberByField(key);
		}else{
			// Relation branch: the member lookup key is the float area followed by the row's field
			// number, which setDynamicObject sets to the dimension number for dimension rows.
			// Empty value, area or number means there is nothing to open.
			EntryGrid eg = this.getControl(RENTRYENTITY);
			Object value = this.getModel().getValue(key,eg.getSelectRows()[0]);
			Object floatareas = this.getModel().getValue(RFLOATAREAS,eg.getSelectRows()[0]);
			Object rfieldnumber = this.getModel().getValue(RFIELDNUMBER,eg.getSelectRows()[0]);
			if(ObjectUtils.isEmpty(value)||ObjectUtils.isEmpty(floatareas)||ObjectUtils.isEmpty(rfieldnumber)){
				return;
			}
			StringBuilder builder=new StringBuilder();
			builder.append(floatareas).append(rfieldnumber);
			List<IDimensionMember> iDimensionMembers = getFloatMemberInfoMap().get(builder.toString());
			if(CollectionUtils.isNotEmpty(iDimensionMembers)){
				openMemberF7(iDimensionMembers,rfieldnumber.toString());
			}
		}
	}

	private void openMemberByField(String key) {
		EntryGrid eg = this.getControl(ENTRYENTITY);
		Object value = this.getModel().getValue(key,eg.getSelectRows()[0]);
		Object floatareas = this.getModel().getValue(FLOATAREAS,eg.getSelectRows()[0]);
		if(ObjectUtils.isEmpty(value)){
			return;
		}
		// Dimension order of the selected area, used to turn the column index back into a
		// dimension number.
		List<String> list = getFloatDimInfoMap().get(getCurrentDataArea());

		List<IDimensionMember> iDimensionMembers = getFloatMemberInfoMap().get(floatareas+key);

		if(CollectionUtils.isNotEmpty(list)&&CollectionUtils.isNotEmpty(iDimensionMembers)){
			// Example: key "field3" splits into "" and "3", so i is 3 and the dimension at index 3
			// of the list is opened; indexes past the list are ignored.
			String[] split = key.split(FIELD);
			if(split.length>1){
				String xh = split[1];
				int i = Integer.parseInt(xh);
				if(i<list.size()){
					String dimNumber = list.get(i);
					openMemberF7(iDimensionMembers, dimNumber);
				}
			}



		}
	}

	/**
	 * Opens the member F7 for the dimension with the members preselected. Nothing opens if the
	 * dimension is not found or the list is empty. The view used is the view number of the first
	 * member that has one, or null. The dialog closes back to this plugin with callback id
	 * "addmember".
	 */
	private void openMemberF7(List<IDimensionMember> iDimensionMembers, String dimNumber) {
		IDimension dimension = getDimByNumber(dimNumber);
		if(dimension != null){
			EmrMemberF7Parameter model = new EmrMemberF7Parameter(getModelId(), dimension.getId());
			if(CollectionUtils.isNotEmpty(iDimensionMembers)){
				String viewNumber = iDimensionMembers.stream().filter(e -> StringUtils.isNotEmpty(e.getViewNumber())).map(e -> e.getViewNumber()).findFirst().orElse(null);
				model.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(getModelId(),dimNumber,viewNumber,iDimensionMembers));
				model.setShowCustomProperty(Boolean.TRUE);
				model.setShowTextAndTimeProp(Boolean.TRUE);
				model.setEnableView(Boolean.TRUE);
				model.setMustSelected(false);
				model.setClearSelectWhenChangeView(Boolean.FALSE);
				NewF7Utils.openF8(this.getView(), model,new CloseCallBack(this,"addmember"));
			}
		}
	}

	/**
	 * Collects member ids and their scopes for members given by number only (empty name). Property
	 * members carry a long number of the form property number "!" value number and are resolved
	 * through the property cache. Other members are resolved through the member cache by view
	 * number and number, which also records their view id. Members that resolve to no id (0) are
	 * left out. The return value is the view id of the last member found through the member cache,
	 * or 0.
	 */
	private static Long setSelectIds(List<IDimensionMember> iDimensionMembers, Map<Long, Integer> selectIds, EpbsMemberCache memberCache, EpbsPropCache propCache) {
		AtomicLong viewId = new AtomicLong(0);
		iDimensionMembers.forEach(m -> {
            long id = 0;
            if (StringUtils.isEmpty(m.getName()) && StringUtils.isNotEmpty(m.getNumber())) {
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType()) && StringUtils.isNotEmpty(m.getLongNumber())) {
                    String[] arr = m.getLongNumber().split("!");
                    PropBean propBean = propCache.getProp(arr[0]);
                    if (propBean != null && propBean.getPropValue(arr[1]) != null) {
                        id = propBean.getPropValue(arr[1]).getId();
                    }
                } else {
                    MemberBean mb = memberCache.getMember(m.getViewNumber(), m.getNumber());
                    if (mb != null) {
                        id = mb.getId();
                        viewId.set(mb.getViewId());
                    }
                }
            }
            if (id != 0) {
                selectIds.put(id, m.getScope());
            }
        });
		return viewId.get();
	}

	/**
	 * 初始化区域下拉框
	 */
	protected void initAreaCombos(){
		areaSettings =getListAreas();
		ComboEdit comboEdit = this.getView().getControl("dataareas");
		List<ComboItem> comboItems=new ArrayList<>(16);
		if(CollectionUtils.isNotEmpty(areaSettings)){
			areaSettings.forEach(e->{
				// The area range string is both the combo label and the combo value.
				comboItems.add(new ComboItem(new LocaleString(e.getAreaRange()), e.getAreaRange()));
			});
			IDataAreaSetting currentArea = getCurrentAreaSetting();
			if(currentArea==null){
				// With no area given by the caller, the first area with float settings is
				// selected.
				currentArea=areaSettings.get(0);
			}
			this.getModel().setValue("dataareas",currentArea.getAreaRange());
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 获取所有的浮动区域数据集合
	 */
	public List<IDataAreaSetting> getListAreas(){
		// Lazily read from the AREARANGES custom parameter; after this the field holds only areas
		// that have float infos, or null if the parameter was empty.
		if(areaSettings==null){
			String str = (String) this.getFormCustomParam(AREARANGES);
			if(StringUtils.isNotEmpty(str)){
				areaSettings = (List<IDataAreaSetting>) deSerializedBytes(str);
			}
			areaSettings =areaSettings==null?null:areaSettings.stream().filter(c-> CollectionUtils.isNotEmpty(c.getFloatInfos())).collect(Collectors.toList());
		}
		return areaSettings;
	}

	/**
	 * 获取当前的区域数据
	 */
	public IDataAreaSetting getCurrentAreaSetting(){
		if(areaSetting==null) {
			String areaRange = (String) this.getModel().getValue("dataareas");
			if (StringUtils.isEmpty(areaRange)) {
				// Before the combo has a value, the area passed by the caller in the "areaSetting"
				// parameter is used.
				areaRange = (String) this.getFormCustomParam("areaSetting");
			}
			if(StringUtils.isNotEmpty(areaRange)) {
				areaSetting=getAreaSetting(areaRange);
				// Header displays are refreshed each time a new area setting is resolved.
				DataAreaHeaderRefresh.getInstance(getModelId(),areaSetting,true).refreshHeaderDisplays();
			}
		}
		return areaSetting;
	}

	private IDataAreaSetting getAreaSetting(String areaRange){
		areaSettings = getListAreas();
		if(areaSettings!=null){
			for(IDataAreaSetting as:areaSettings){
				if( as.getAreaRange().equals(areaRange)) {
					return as;
				}
			}
		}
		return null;
	}

	private void initCacheAreaInfos(){
		areaSettings = getListAreas();
		if(CollectionUtils.isNotEmpty(areaSettings)){
			Map<String,DynamicObjectCollection> cacheFloatSettingsInfos=new HashMap<>(16);
			for(IDataAreaSetting as:areaSettings){
				List<IFloatInfo> floatInfos=new LinkedList<>();
				// Both float-info lists of the area go into one list, the one for true first, so
				// their rows keep that order.
				floatInfos.addAll(as.getFloatInfos(true));
				floatInfos.addAll(as.getFloatInfos(false));
				if(CollectionUtils.isNotEmpty(floatInfos)){
					cacheFloatSettingsInfos.put(as.getAreaRange(),batchCreateNewEntryRow(as,floatInfos));
				}
			}
			// One map entry per area with float infos, keyed by area range, serialized once so
			// later reloads only deserialize.
			this.getPageCache().put(CACHE_FLOAT_SETTINGS, SerializationUtils.serializeToBase64(cacheFloatSettingsInfos));
		}
	}

	private DynamicObjectCollection batchCreateNewEntryRow(IDataAreaSetting as, List<IFloatInfo> floatInfos){
		DynamicObjectCollection col=new DynamicObjectCollection();
		Boolean relation =as.isRelation();
		// Relation areas in list mode get one row per relation column; other relation areas get
		// one row per partition scope of each float info; non-relation areas get one row per float
		// info.
		if(relation){
			//关联模型
			if(as.isRelationListMode()){
				setRelationListBizModel(as, relation, col);
			}else {
				setRelationBizModel(as, floatInfos, relation, col);
			}
		}else {
			//除指标以外的维度
			setMultiBizModel(as, floatInfos, col);
		}
		return col;
	}

	/**
	 * 设置关联数据的数据
	 */
	private void setRelationListBizModel(IDataAreaSetting as, Boolean relation, DynamicObjectCollection col) {
		RelationAreaInfo relationAreaInfo = as.getRelationAreaInfo();
		DynamicObjectType dynamicObjectType = getDynamicObjectType(relation);
			BizModelBean rm = getTemplateMemberService().getRelationModel(as.getRelationAreaInfo().getRelationModel());
			Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(rm);
			String floatArea= as.getAreaRange();
			Boolean isRow= as.getFloatOnWhere() == FloatTypeEnum.ROW;
			// In this method list mode is already true, so the column headers are always used.
			List<IHeaderInfo> iHeaderInfos = as.isRelationListMode()?as.getColHeaders():(isRow ? as.getRowHeaders() : as.getColHeaders());
			// Positions are taken across the whole area range rather than a single float range.
			List<String> rowOrColList = getFloatFieldPosionList(isRow, floatArea, iHeaderInfos);
			String sortdirection=isRow?ROW_DIRECTION:COL_DIRECTION;
			if (relationAreaInfo != null) {
				List<String> cols = relationAreaInfo.getCols();
				Map<String, IScopeInfo> fieldScopes = relationAreaInfo.getFieldScopes();
				if(CollectionUtils.isNotEmpty(cols)) {
					// For extended multi models, the metric fields are flagged as metric rows;
					// otherwise the set is empty.
					Set<String> measureCols = rm.isExtMultiModel()?MemberDataTypeHelper.getMetricFields(rm,false):new HashSet<>(16);
					// The map is a fresh copy from the cache, so it is written back once all
					// columns are added.
					Map<String,List<IDimensionMember>>floatMemberInfoMap=getFloatMemberInfoMap();
					for(int i=0;i<cols.size();i++){
						String key = cols.get(i);
						DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
						dynamicObject.set(RFLOATAREAS,floatArea);
						dynamicObject.set(RSORTDIRECTION,sortdirection);
						dynamicObject.set(RFIELDNUMBER,key);
						IScopeInfo value = fieldScopes.get(key);
						setDynamicObject(floatArea, iHeaderInfos, rowOrColList, floatMemberInfoMap, key, value, i, dynamicObject, fieldBeanMap);
						// The metric flag from the model is set after setDynamicObject, so it wins
						// over the header-based flag set there.
						if(measureCols.contains(key)){
							dynamicObject.set(METRIC,TRUE);
						}
						col.add(dynamicObject);
					}
					getPageCache().put(CACHE_FLOAT_MEMBER, SerializationUtils.serializeToBase64(floatMemberInfoMap));
				}
			}
	}

	private List<String> getFloatFieldPosionList(Boolean isRow, String floatArea, List<IHeaderInfo> iHeaderInfos) {
		// A row float lists its cells across columns, so the positions are the area's columns; a
		// column float uses the rows.
		List<String> positionList = isRow?SpreadAreaUtil.getCol(floatArea):SpreadAreaUtil.getRow(floatArea);
		List<String> rowOrColList = new ArrayList<>(16);
		for (int i = 0; i < iHeaderInfos.size(); i++) {
			// Property headers are skipped. Position i pairs with header i, so the position list
			// must be at least as long as the header list.
			if (iHeaderInfos.get(i) != null && !iHeaderInfos.get(i).isProperty()) {
				rowOrColList.add(positionList.get(i));
			}
		}
		return rowOrColList;
	}

	/**
	 * 设置关联数据的数据
	 */
	private void setRelationBizModel(IDataAreaSetting as, List<IFloatInfo> floatInfos, Boolean relation, DynamicObjectCollection col) {
		DynamicObjectType dynamicObjectType = getDynamicObjectType(relation);
		BizModelBean rm = getTemplateMemberService().getRelationModel(as.getRelationAreaInfo().getRelationModel());
		Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(rm);
		for(IFloatInfo f:floatInfos){
			// Each float info gets its own float range as the area string, so member keys differ
			// between floats of the same area.
			String floatArea= as.getFloatRange(f).toString();
			Boolean isRow=f.getFloatType() == FloatTypeEnum.ROW;
			List<IHeaderInfo> iHeaderInfos = as.isRelationListMode()?as.getColHeaders():(isRow ? as.getRowHeaders() : as.getColHeaders());
			String sortdirection=isRow?ROW_DIRECTION:COL_DIRECTION;
			List<String> rowOrColList = getFloatFieldPosionList(isRow, floatArea, iHeaderInfos);
			setRelationByDimension(dynamicObjectType, f, floatArea, iHeaderInfos, sortdirection, rowOrColList, fieldBeanMap, col);
		}
	}

	private void setRelationByDimension(DynamicObjectType dynamicObjectType, IFloatInfo f, String floatArea, List<IHeaderInfo> iHeaderInfos, String sortdirection, List<String> rowOrColList, Map<String, BizModelFieldBean> fieldBeanMap, DynamicObjectCollection col) {
		// Only floats with a partition that has scope infos produce rows.
		if(f.getPartition()!=null&& CollectionUtils.isNotEmpty(f.getPartition().getRowColScopeInfos())){
			Map<String,List<IDimensionMember>> floatMemberInfoMap = getFloatMemberInfoMap();
			int index=0;
			for(IScopeInfo scopeInfo:f.getPartition().getRowColScopeInfos()){
				DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
				dynamicObject.set(RFLOATAREAS,floatArea);
				dynamicObject.set(RSORTDIRECTION,sortdirection);
				dynamicObject.set(RFIELDNUMBER,scopeInfo.getNumber());
				// index counts the scope infos so each row takes the next position from
				// rowOrColList.
				setDynamicObject(floatArea, iHeaderInfos, rowOrColList, floatMemberInfoMap, scopeInfo.getNumber(), scopeInfo, index++, dynamicObject, fieldBeanMap);

				col.add(dynamicObject);
			}
			// Puts the members added above back into the page cache.
			getPageCache().put(CACHE_FLOAT_MEMBER, SerializationUtils.serializeToBase64(floatMemberInfoMap));
		}
	}

	private void setDynamicObject(String floatArea, List<IHeaderInfo> iHeaderInfos, List<String> rowOrColList, Map<String, List<IDimensionMember>> floatMemberInfoMap, String key, IScopeInfo value, int index, DynamicObject dynamicObject, Map<String, BizModelFieldBean> fieldBeanMap) {
		// The field bean, if any, supplies the row's display name and, for dimension fields, the
		// dimension.
		BizModelFieldBean fieldBean = fieldBeanMap.get(key);
		if(value!=null) {
			//维度
			IRowColDimensionEntry rowColDimensionEntry = value.getRowColDimensionEntry();
			if(rowColDimensionEntry!=null){
				List<IDimensionMember> members = rowColDimensionEntry.getMembers();
				if(members!=null&&fieldBean!=null){
					DimensionBean dimension = fieldBean.getDimensionBean();
					// The field number is replaced by the dimension number, so it matches the
					// member key built next and used by the range click.
					dynamicObject.set(RFIELDNUMBER,dimension.getNumber());
					StringBuilder builder=new StringBuilder();
					builder.append(floatArea).append(dimension.getNumber());
					dynamicObject.set(RANGE, TemplateProcessHelper.getMemberShowInfo(getModelId(), dimension.getNumber(), members));
					floatMemberInfoMap.put(builder.toString(),members);
				}
			}else if(CollectionUtils.isNotEmpty(value.getMetricInfos())) {
				//指标
				StringBuilder builder=new StringBuilder();
				// Metric names are joined with commas, falling back to the metric info's text when
				// the model has no such field. For two metrics whose fields are named A and B the
				// builder holds "A,B," and the trailing comma is removed below.
				value.getMetricInfos().forEach(c->{
					if(c!=null&&fieldBeanMap.get(c.getNumber())!=null){
						builder.append(fieldBeanMap.get(c.getNumber()).getNameString());
					}else {
						builder.append(c);
					}
					builder.append(",");
				});
				if(builder.length()>0){
					String substring = builder.substring(0, builder.length() - 1);
					dynamicObject.set(RFIELD, substring);
				}
				dynamicObject.set(TYPE, TYPE_MULTI);
				dynamicObject.set(METRIC, TRUE);
			}
		}
		// A matching field bean name replaces the metric list text set above.
		if(fieldBean!=null) {
			dynamicObject.set(RFIELD, fieldBean.getNameString());
		}
		// index must be below the size of rowOrColList, which counts only non-property headers.
		dynamicObject.set(POSITION, rowOrColList.get(index));
		if(CollectionUtils.isNotEmpty(iHeaderInfos)) {
			// Headers with the same number decide TYPE and METRIC last, overriding the values set
			// above.
			iHeaderInfos.stream().filter(c->c.getNumber().equals(key)).forEach(c -> {
				dynamicObject.set(TYPE, c.isDimension() ? TYPE_MULTI : TYPE_RELA);
				dynamicObject.set(METRIC, "Metric".equals(c.getType()) ? TRUE : FALSE);
			});
		}
	}

	/**
	 * 设置多维的数据
	 */
	private void setMultiBizModel(IDataAreaSetting as, List<IFloatInfo> floatInfos, DynamicObjectCollection col) {
		DynamicObjectType dynamicObjectType = getDynamicObjectType(as.isRelation());
		Map<String, List<String>> floatDimInfoMap = getFloatDimInfoMap();
		// One dimension list is shared by all floats of the area, so a dimension keeps the same
		// column index across rows.
		List<String> dimList = floatDimInfoMap.getOrDefault(as.getAreaRange(),new ArrayList<>(16));
		for(IFloatInfo f:floatInfos){
			RangeModel floatRange = as.getFloatRange(f);
			String floatArea= floatRange.toString();
			DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			// Re-reading each iteration picks up the members written back at the end of the
			// previous iteration, so entries accumulate.
			Map<String,List<IDimensionMember>> floatMemberInfoMap=getFloatMemberInfoMap();
			Map<String, IScopeInfo> map = f.groupFloatDimSetting();
			Boolean isRow= f.getFloatType() == FloatTypeEnum.ROW;
			String sortdirection=isRow?ROW_DIRECTION:COL_DIRECTION;
			dynamicObject.set(FLOATAREAS,floatArea);
			dynamicObject.set(SORTDIRECTION,sortdirection);
			// Row count is the float range's row size for row floats and its column size for
			// column floats.
			dynamicObject.set(ROWCOUNT,isRow?floatRange.getRowSize():floatRange.getColSize());
			if(MapUtils.isNotEmpty(map)){
				for(Map.Entry<String,IScopeInfo> entry:map.entrySet()){
					String key = entry.getKey();
					IScopeInfo value = entry.getValue();
					if(value==null){
						continue;
					}
					// New dimensions are appended in the order met, which fixes their field column
					// index.
					if(!dimList.contains(key)){
						dimList.add(key);
					}
					IRowColDimensionEntry rowColDimensionEntry = value.getRowColDimensionEntry();
					List<IDimensionMember> members =null;
					if(rowColDimensionEntry!=null){
						members = rowColDimensionEntry.getMembers();
					}
					setEntryData(floatArea, floatMemberInfoMap, dimList, key, dynamicObject, members);
				}
			}
			col.add(dynamicObject);
			getPageCache().put(CACHE_FLOAT_MEMBER, SerializationUtils.serializeToBase64(floatMemberInfoMap));
		}
		// The dimension order is saved for this area and later drives column visibility and the F7
		// dimension lookup.
		floatDimInfoMap.put(as.getAreaRange(),dimList);
		getPageCache().put(CACHE_FLOAT_DIM, SerializationUtils.serializeToBase64(floatDimInfoMap));
	}

	/**
	 * 设置单元格数据
	 */
	private void setEntryData(String floatArea, Map<String, List<IDimensionMember>> floatMemberInfoMap, List<String> dimList, String key, DynamicObject dynamicObject, List<IDimensionMember> members) {
		StringBuilder builder=new StringBuilder();
		// The caller adds the key to dimList first, so index is never -1. Example: dimList [X, Y]
		// with key Y gives index 1 and cell field1.
		int index = dimList.indexOf(key);
		if(index<maxCount&&members!=null){
			builder.append("field").append(index);
			dynamicObject.set(builder.toString(),TemplateProcessHelper.getMemberShowInfo(this.getModelId(),key,members));
			// The cache key becomes the float area followed by "fieldN", matching floatareas+key
			// in openMemberByField.
			builder.insert(0,floatArea);
			floatMemberInfoMap.put(builder.toString(),members);
		}
	}

	private DynamicObjectType getDynamicObjectType(Boolean relation) {
		DynamicObjectType dynamicObjectType=null;
		// Relation areas use the relation entry's row type, the others the multi-dimension
		// entry's.
		if(relation) {
			dynamicObjectType = getModel().getEntryEntity(RENTRYENTITY).getDynamicObjectType();
		}else{
			dynamicObjectType = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
		}
		return dynamicObjectType;
	}

	public Map<String,List<String>> getFloatDimInfoMap(){
		// Always returns a new deserialized copy, or an empty map; changes are lost unless the
		// caller puts the map back into the cache.
		String str =getPageCache().get(CACHE_FLOAT_DIM);
		if(StringUtils.isNotEmpty(str)){
			floatDimInfoMap = (Map<String,List<String>>)SerializationUtils.deSerializeFromBase64(str);
		}else{
			floatDimInfoMap=new HashMap<>(16);
		}
		return floatDimInfoMap;
	}

	public Map<String,List<IDimensionMember>> getFloatMemberInfoMap(){
		String str =getPageCache().get(CACHE_FLOAT_MEMBER);
		if(StringUtils.isNotEmpty(str)){
			floatMemberInfoMap = (Map<String,List<IDimensionMember>>)SerializationUtils.deSerializeFromBase64(str);
		}else{
			floatMemberInfoMap=new HashMap<>(16);
		}
		return floatMemberInfoMap;
	}

	protected IDimension getDimByNumber(String dimNumber) {
		IDimension dimension = getTemplateMemberService().getDimension(dimNumber);
		return dimension;
	}

	public TemplateMemberServiceImpl getTemplateMemberService() {
		return EmrTemplateMemberService.getInstance(getModelId());
	}

	private String getCurrentDataArea(){
		return (String) this.getModel().getValue("dataareas");
	}

	private Map<String,DynamicObjectCollection> getCacheSortDimInfos(){
		String str =getPageCache().get(CACHE_FLOAT_SETTINGS);
		if(StringUtils.isNotEmpty(str)){
			// Rows prebuilt by initCacheAreaInfos, keyed by area range; an empty map if the cache
			// was never filled.
			return (Map<String,DynamicObjectCollection>)SerializationUtils.deSerializeFromBase64(str);
		}
		return new HashMap<>(16);
	}

	private void loadFloatAreaInfos(){
		String dataArea = getCurrentDataArea();
		if(StringUtils.isEmpty(dataArea)){
			return;
		}
		IDataAreaSetting currentAreaSetting=getCurrentAreaSetting();
		if(currentAreaSetting!=null){
			boolean relation = currentAreaSetting.isRelation();
			// Only the grid that matches the area kind is shown.
			setFlexvisible(relation);
			if(relation){
				setRelatonEntity(getCacheSortDimInfos().get(dataArea));
			}else{
				setMuiltiEntity(getCacheSortDimInfos().get(dataArea));
			}
		}
	}

	private void setRelatonEntity(DynamicObjectCollection dynamicObjects){
		// Old rows are cleared first, so the new rows start at index 0 and index i matches the
		// cached collection below.
		this.getModel().deleteEntryData(RENTRYENTITY);
		List<String> list = getFloatDimInfoMap().get(getCurrentDataArea());
		setRowColVisible(list);
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			int[] rows = this.getModel().batchCreateNewEntryRow(RENTRYENTITY,dynamicObjects.size());
			// beginInit/endInit wrap the copy so the values are loaded without going through
			// propertyChanged, which would revert field and range cells.
			this.getModel().beginInit();
			for(int i:rows){
				DynamicObject obj=dynamicObjects.get(i);
				this.getModel().setValue(RFLOATAREAS,obj.getString(RFLOATAREAS),i);
				this.getModel().setValue(RSORTDIRECTION,obj.getString(RSORTDIRECTION),i);
				this.getModel().setValue(RFIELD,obj.getString(RFIELD),i);
				this.getModel().setValue(RFIELDNUMBER,obj.getString(RFIELDNUMBER),i);
				this.getModel().setValue(TYPE,obj.getString(TYPE),i);
				this.getModel().setValue(METRIC,obj.getString(METRIC),i);
				this.getModel().setValue(RANGE,obj.getString(RANGE),i);
				this.getModel().setValue(POSITION,obj.getString(POSITION),i);
			}
			this.getModel().endInit();
		}
		this.getView().updateView(RENTRYENTITY);
	}

	private void setMuiltiEntity(DynamicObjectCollection dynamicObjects){
		this.getModel().deleteEntryData(ENTRYENTITY);
		List<String> list =getFloatDimInfoMap().get(getCurrentDataArea());
		setRowColVisible(list);
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY,dynamicObjects.size());
			this.getModel().beginInit();
			for(int i:rows){
				DynamicObject obj=dynamicObjects.get(i);
				this.getModel().setValue(FLOATAREAS,obj.getString(FLOATAREAS),i);
				this.getModel().setValue(SORTDIRECTION,obj.getString(SORTDIRECTION),i);
				this.getModel().setValue(ROWCOUNT,obj.getString(ROWCOUNT),i);
				// Only the first list.size() field columns are copied, one per dimension of the
				// area.
				if(CollectionUtils.isNotEmpty(list)) {
					for (int s = 0; s < list.size(); s++) {
						this.getModel().setValue(FIELD+s, obj.getString(FIELD+s), i);
					}
				}
			}
			this.getModel().endInit();
		}
		this.getView().updateView(ENTRYENTITY);
	}

	private void setRowColVisible(List<String> list){
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		// Field columns are found by key prefix; the loops below assume they are field0, field1
		// and so on in that order.
		List<FieldEdit> fieldEdits = entryGrid.getFieldEdits().stream().filter(c->c.getKey().startsWith(FIELD)).collect(Collectors.toList());
		for(int i=0;i<fieldEdits.size();i++){
			FieldEdit fieldEdit = fieldEdits.get(i);
			// Every field column is hidden first, so columns left from a previously chosen area do
			// not stay visible.
			fieldEdit.setVisible(FIELD+i,false);
		}
		if(CollectionUtils.isNotEmpty(list)){
			for(int i=0;i<list.size();i++){
				// The list must not be longer than the field columns found, or get(i) fails. Each
				// visible column takes the dimension name as its header when the dimension is
				// found.
				FieldEdit fieldEdit = fieldEdits.get(i);
				fieldEdit.setVisible(FIELD+i,true);
				String dimNumber = list.get(i);
				IDimension dimension = getDimByNumber(dimNumber);
				if(dimension != null) {
					entryGrid.setColumnProperty(FIELD+i,"header",dimension.getName());
				}
			}
		}
	}

	/**
	 * The two grids are mutually exclusive: relation areas show only the relation grid, the others
	 * only the multi-dimension grid.
	 */
	private void setFlexvisible(boolean relation){
		if(relation) {
			this.getView().setVisible(Boolean.TRUE, RENTRYENTITY);
			this.getView().setVisible(Boolean.FALSE, ENTRYENTITY);
		}else{
			this.getView().setVisible(Boolean.FALSE, RENTRYENTITY);
			this.getView().setVisible(Boolean.TRUE, ENTRYENTITY);
		}
	}
}
