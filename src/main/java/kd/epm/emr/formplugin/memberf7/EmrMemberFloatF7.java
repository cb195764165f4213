/*
 * Extends the range member selector page with floating options: a float checkbox, a float start
 * position combo, a member display choice, custom property and variable trees, and a hidden
 * add-new block with a parent member picker. When new data is created, the page reads a member F7
 * parameter and sets control values and visibility from it; getF7Parameter restores that parameter
 * from the page cache. Toggling the float checkbox clears the selected range and ids, rebuilds the
 * left tree for currency dimensions, caches the parameter again and shows or hides the float
 * controls. The confirm button checks the float start position and the parent member, and
 * getDataParams adds the float choices to the data that is returned.
 */
package kd.epm.emr.formplugin.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

/**
 * 成员F7-可浮动
 *
 */
public class EmrMemberFloatF7 extends EmrMemberRangeF7 implements BeforeF7SelectListener {
	
	/**
	 * Read it through getF7Parameter, which fills it from the page cache, runs check and loadData,
	 * and rebuilds it when the cached version changes.
	 */
	protected MemberF7Parameter f7Parameter = null;
	
	@Override
	public void initialize() {
		super.initialize();
		// The parent field may be absent from the form, so the listener is added only when the
		// control exists; beforeF7Select then sends its lookups to beforeF7Select_parent.
		BasedataEdit parent = ((BasedataEdit) this.getControl("parent"));
		if (parent != null) {
			parent.addBeforeF7SelectListener(this);
		}
	}

	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		MemberF7Parameter f7Param = this.getF7Parameter();
		if (f7Param != null) {
			boolean isCusDim = this.isCusDim();
			this.getModel().getDataEntity().set("chkfloat", f7Param.isFloat());
			this.getModel().getDataEntity().set("chkaddnew", f7Param.isFloatAddNew());
			// The parent for new members is preset only for custom dimensions, the only type for
			// which the add-new checkbox is enabled below.
			if (f7Param.isFloatAddNew() && isCusDim) {
				this.getModel().setValue("parent", f7Param.getFloatParentId());
			}
			this.visibleScope(f7Param.isFloat());
			// Add-new is enabled only for a floating custom dimension, and the parent field's
			// enable state follows the parameter's add-new flag.
			this.visibleAddNew(f7Param.isFloat() && isCusDim, f7Param.isFloatAddNew());

			this.initFloatStartPos(f7Param);
			this.initMemberDisplay(f7Param);
			
			//自定义属性，变量
			this.visibleProperty(f7Param.isFloat(), f7Param);
			// The variable tab is always shown when a parameter exists, while the property tab
			// follows the float flag.
			this.visibleVar(true, f7Param);
		}
	}

	protected void initFloatStartPos(MemberF7Parameter f7Param) {
		if (f7Param != null) {
			// When the page is opened from a relation list, the start position stays hidden and
			// the float checkbox is locked, so floating cannot be changed there.
			boolean fromRelationList = this.isRelationList(f7Param);
			this.visibleFloatStartPos(f7Param.isFloat() && !fromRelationList);
			if (f7Param.isFloat() && !fromRelationList) {
				this.initFloatStartComboItems(f7Param);
			}
			// 来自关系列表时不允许修改浮动
			if (fromRelationList) {
				this.getView().setEnable(false, "chkfloat");
			}
		}
		
	}
	
	private boolean isRelationList(MemberF7Parameter f7Param) {
		// The custom param is cast to boolean, so it must be stored as a Boolean; when it is
		// absent, the default false applies.
		return f7Param != null
				&& (boolean) f7Param.getCustomParams().getOrDefault("isRelationList", false);
	}
	
	private void initFloatStartComboItems(MemberF7Parameter f7Param) {
		ComboEdit comboEdit = (ComboEdit)this.getControl("floatstartpos");
		// Items are rebuilt from the floatstartpos_list custom param on each call.
		comboEdit.setComboItems(this.getFloatStartPosComboItems());

        String str_value = (String) f7Param.getCustomParams().get("floatstartpos_value");
        if (StringUtils.isNotEmpty(str_value)) {
        	// 默认上一次的值
        	this.getModel().setValue("floatstartpos", str_value);
        }
	}
	
	protected List<ComboItem> getFloatStartPosComboItems() {
		List<ComboItem> comboItems = new ArrayList<>(16);
		// floatstartpos_list holds a Base64-serialized list of zero-based indexes; with no list,
		// the combo stays empty.
		String str_list = (String) this.getF7Parameter().getCustomParams().get("floatstartpos_list");
		if(StringUtils.isNotEmpty(str_list)) {
			List<Integer> indexes = (List<Integer>) SerializationUtils.deSerializeFromBase64(str_list);
			int size = indexes.size();
			boolean isRow = this.isRow();
			indexes.forEach(i -> {
				if(isRow) {
					// Floating from a row offers columns. The label is the column name from
					// ExcelUtils.int2pos, and the stored value counts from the end as size - i -
					// 1, so for indexes [0, 1, 2] index 0 gets value 2 and index 2 gets value 0.
					comboItems.add(new ComboItem(
							new LocaleString(
									ResManager.loadKDString("%s列", "EmrMemberFloatF7_4", "epm-emr-formplugin", new Object[] {ExcelUtils.int2pos(i.intValue())})
									), size - i.intValue() - 1 + ""));
				} else {
					// Floating from a column offers rows labelled with the one-based number i + 1
					// and the same reversed value, so index 0 of a three-item list shows row 1
					// with value 2.
					comboItems.add(new ComboItem(
							new LocaleString(
									ResManager.loadKDString("%s行", "EmrMemberFloatF7_5", "epm-emr-formplugin", new Object[] {i.intValue() + 1 + ""}
											)), size - i.intValue() - 1 + ""));
				}
			});
		}
		return comboItems;
	}

	protected void initMemberDisplay(MemberF7Parameter f7Param) {
		// The member display combo is shown only when floating, and a previous value is restored
		// only in that case.
		this.visibleMemberDisplay(f7Param.isFloat());

		if (f7Param.isFloat()) {
			String str_value = (String) f7Param.getCustomParams().get("memberdisplay");
			if (StringUtils.isNotEmpty(str_value)) {
				// 默认上一次的值
				this.getModel().setValue("memberdisplay", str_value);
			}
		}

	}

	/**
	 * 开启浮动的检查条件
	 */
	protected String getCheckFloatMsg() {
		// A non-empty message here blocks turning float on: propertyChanged shows it and resets
		// the checkbox.
		return (String) this.getF7Parameter().getCustomParams().get("checkflowmsg");
	}
	
	/**
	 * 是否从行上面浮动
	 */
	protected boolean isRow() {
		// The value is turned into text before parsing, so a missing isrow param gives false and
		// the start positions are listed as rows.
		return Boolean.parseBoolean(
				(this.getF7Parameter().getCustomParams().get("isrow") + "")
						);
	}
	
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is read, and its new value drives the chkfloat case.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (e.getProperty().getName()) {
		case "chkfloat":
			// Converting to text lets a null new value count as unchecked.
			if (Boolean.parseBoolean(newValue + "")) {
				String checkFloatMsg = this.getCheckFloatMsg();
				if (StringUtils.isNotEmpty(checkFloatMsg)) {
					this.getView().showErrorNotification(checkFloatMsg);
					// After the reset, the break skips both the start position setup and
					// propertyChanged_chk_float for this event.
					this.getModel().setValue("chkfloat", false);
					break;
				}
				// 使用后台传出来的参数
				String str_value = (String) this.getF7Parameter().getCustomParams().get("floatstartpos_value");
				// When the caller passed no value, the first generated item is used; with an empty
				// item list, the start position is set to null.
				if (StringUtils.isEmpty(str_value)) {
					// 取第一个值
					List<ComboItem> startPos = getFloatStartPosComboItems();
					// 存在初始情况
					if (CollectionUtils.isNotEmpty(startPos)) {
						str_value = startPos.get(0).getValue();
					}
				}
				this.getModel().setValue("floatstartpos", str_value);
			}
			this.propertyChanged_chk_float(e);
			break;
		case "chkaddnew":
			this.propertyChanged_chk_addNew(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 开启或关闭浮动
	 * 
	 * @param e
	 */
	protected void propertyChanged_chk_float(PropertyChangedArgs e) {
		// Switching float either way discards the chosen member range and the selected ids before
		// the new mode is applied.
		F7CommonUtils.get().clearMemberRange(this.getView() ,this.getModel(), this.getPageCache());
		MemberF7Parameter f7Param = this.getF7Parameter();
		f7Param.setSelectIds(new ArrayList<>());

		boolean selected = (boolean) e.getChangeSet()[0].getNewValue();

		// 币种维度时，设置浮动并重建左侧树
		if (DCLogicHelper.getDimsByDimType(f7Param.getModelId(), DimTypeEnum.Currency).contains(f7Param.getDimensionNumber())) {
		        this.getF7Parameter().setFloat(selected);
		        f7Param.getTreeBuilder(f7Param).buildTree((TreeView) this.getControl("lefttree"),
						this.getPageCache());
		}
		// The parameter is cached after these changes, so later reads from the page cache see the
		// cleared ids and the float flag.
		this.cacheF7Parameter(this.getPageCache(), f7Param);
		if (selected) {
			this.enableFloat();
		} else {
			this.disabledFloat();
		}
	}

	protected void enableFloat() {
		this.visibleScope(true);
		this.visibleFloatStartPos(true);
		this.visibleMemberDisplay(true);
		MemberF7Parameter f7Parameter = this.getF7Parameter();
		// Items are generated here because initFloatStartPos filled them only when float was
		// already on when the page was created.
		this.initFloatStartComboItems(f7Parameter);
		
		// Add-new is enabled only for custom dimensions, and the parent field stays disabled until
		// chkaddnew is ticked.
		this.visibleAddNew(this.isCusDim(), false);
		this.visibleProperty(true, this.getF7Parameter());
	}
	
	// 可见自定义属性
	private void visibleProperty(boolean isShow, MemberF7Parameter f7Parameter) {
		if (f7Parameter == null) {
			return;
		}
		// The tab is changed only when the parameter both asks for and allows custom properties;
		// otherwise it keeps the form's own state.
		if (f7Parameter.isShowCustomProperty() && f7Parameter.canShowCustomProperty()) {
			this.getView().setVisible(isShow, "tabproperty");
			if (isShow) {
				TreeView leftTree = (TreeView) this.getControl("treeproperty");

				// The property tree is rebuilt every time the tab is shown.
				f7Parameter.getCustomPropertyTreeBuilder(f7Parameter).buildTree(leftTree, this.getPageCache(),
						new HashSet<>(16));
			}
		}
	}
	private void visibleVar(boolean isShow, MemberF7Parameter f7Parameter) {
		if (f7Parameter == null) {
			return;
		}
		this.getView().setVisible(isShow, "tabvar");
		if (isShow) {
			TreeView leftTree = (TreeView) this.getControl("treevar");

			f7Parameter.getVarTreeBuilder(f7Parameter).buildTree(leftTree, this.getPageCache(), new HashSet<>(16));
		}
	}

	protected void disabledFloat() {
		this.getModel().setValue("chkaddnew", Boolean.FALSE);
		// Turning float off resets the scope to RangeEnum.ONLY and clears add-new and its parent,
		// so no float-only choice stays in the model once the controls are hidden.
		this.getModel().setValue("showscope", String.valueOf(RangeEnum.ONLY.getIndex()));
		this.getModel().setValue("parent", (Object) null);
		this.visibleScope(false);
		this.visibleFloatStartPos(false);
		this.visibleMemberDisplay(false);
		this.visibleAddNew(false, false);
		this.visibleProperty(false, this.getF7Parameter());
	}

	/**
	 * 开启或关闭是否能新增成员
	 * 
	 * @param e
	 */
	protected void propertyChanged_chk_addNew(PropertyChangedArgs e) {
		// The new value is cast to boolean, so the change must carry a non-null value.
		boolean selected = (boolean) e.getChangeSet()[0].getNewValue();
		this.enabledAddNew(selected);
		if (!selected) {
			// Unticking add-new also drops the chosen parent, while ticking it keeps any current
			// value.
			this.getModel().setValue("parent", (Object) null);
		}
	}

	protected void enabledAddNew(boolean isEnable) {
		this.getView().setEnable(isEnable, "parent");
	}

	protected void visibleAddNew(boolean isShow, boolean isFloatAddNew) {
		// 新增成员相关控件始终隐藏
		this.getView().setVisible(false, "chkaddnew", "parent");
		// Although the controls are hidden, their enable states still follow the arguments.
		this.getView().setEnable(isShow, "chkaddnew");
		this.getView().setEnable(isFloatAddNew, "parent");
	}

	protected void visibleScope(boolean isShow) {
		this.setVisibleEnable(isShow, new String[] { "showscope", "scope" });
	}
	
	protected void visibleFloatStartPos(boolean isShow) {
		this.setVisibleEnable(isShow, "floatstartpos");
	}
	
	protected void visibleMemberDisplay(boolean isShow) {
		this.setVisibleEnable(isShow, "memberdisplay");
	}

	/**
	 * Visibility and enablement are set together, so a hidden control is also disabled.
	 */
	protected void setVisibleEnable(boolean isShow, String... keys) {
		for (String key : keys) {
			this.getView().setVisible(isShow, key);
			this.getView().setEnable(isShow, key);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the parent field is handled here; other F7 fields keep their default lookup.
		switch (evt.getProperty().getName()) {
		case "parent":
			this.beforeF7Select_parent(evt);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String clickKey = control.getKey();
        if("btn_sure".equals(clickKey)) {
        	Boolean isFloat = (Boolean) this.getModel().getValue("chkfloat");
        	String floatStartPos = (String)this.getModel().getValue("floatstartpos");
        	// A start position is required only when float is on and the page did not come from a
        	// relation list, which matches where initFloatStartPos shows the combo.
        	if(isFloat && StringUtils.isEmpty(floatStartPos) 
        			&& !this.isRelationList(this.getF7Parameter())) {
        		this.getView().showTipNotification(ResManager.loadKDString("请选择浮动起始位置。", "EmrMemberFloatF7_3", "epm-emr-formplugin", new Object[] {}));
				evt.setCancel(true);
				return;
        	}
        	
			Boolean isFloatAddNew = (Boolean) this.getModel().getValue("chkaddnew");
			DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
			// With add-new on, a parent member must be picked before confirming.
			if(isFloatAddNew && parent == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择新增成员的上级成员。", "EmrMemberFloatF7_1", "epm-emr-formplugin", new Object[] {}));
				evt.setCancel(true);
				return;
			}
        }
        else if("btn_remove".equals(clickKey)) {
        	// Before rows are removed, the parent is cleared if it is one of the members being
        	// removed.
        	this.beforeClick_remove(evt);
        }
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
		case "btn_clearselected":
			this.click_clearSelected(evt);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected Map<String, Object> getDataParams() {
		Map<String, Object> dataParams = super.getDataParams();
		// 浮动时的参数
		Object floatstartpos = this.getModel().getValue("floatstartpos");
		Object memberdisplay = this.getModel().getValue("memberdisplay");
		// instanceof also rules out null, so an unset combo adds no key.
		if(floatstartpos instanceof String) {
			dataParams.put("floatstartpos", floatstartpos);
		}
		if(memberdisplay instanceof String) {
			dataParams.put("memberdisplay", memberdisplay);
		}
		return dataParams;
	}


	protected void beforeClick_remove(BeforeClickEvent evt) {
		DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
		if (parent != null) {
			EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
			// 索引是对应的
			int[] rows = entryGrid.getSelectRows();
			if (rows != null && rows.length > 0) {
				for(int rowIndex : rows) {
					DynamicObject member = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", rowIndex);
					// Only the first match matters: once the parent is cleared, the loop stops.
					if(member != null && 
							parent.getLong("id") == member.getLong("memberid")) {
						this.getModel().setValue("parent", (Object) null);
						break;
					}
				}
			}
		}
	}
	
	@Override
	protected void click_clearSelected(EventObject evt) {
		super.click_clearSelected(evt);
		// 清空新增成员的上级成员
		this.getModel().setValue("parent", (Object) null);
	}
	
	protected void beforeF7Select_parent(BeforeF7SelectEvent evt) {
		MemberF7Parameter f7Param = this.getF7Parameter();
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Param.getModelId());
		// The dimension's none member number is kept out of the candidate parents, both in the set
		// below and in the lookup filter.
		DimensionBean dimModel = (DimensionBean) modelCache.getDimensionById(f7Param.getDimensionId());

		String noneMember = dimModel.getNoneMemberNumber();
		// Candidates come from the members already picked on this page, as stored in the page
		// cache.
		LinkedHashMap<String, SelectedMember> selected = this.getSelectedIdsFromCache(this.getPageCache());

		Set<String> memberNums = new HashSet<>(selected.size());
		for (SelectedMember select : selected.values()) {
			// 只取类型为1的选中成员
			if ("1".equals(select.getType())) {
				memberNums.add(select.getNumber());
			}
		}
		// 不区分成员
		memberNums.remove(noneMember);
		// When only the none member is picked, or nothing of type 1, the lookup is cancelled with
		// a tip.
		if(memberNums.isEmpty()) {
			// 提醒必须设置其它维度成员
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个除不区分成员之外的维度成员。", "EmrMemberFloatF7_2", "epm-emr-formplugin", new Object[] {}));
			return;
		}

		// The parent lookup is a single-select list over the same model, dimension and view, with
		// view switching off, and it returns ListSelectedRow values.
		MemberF7Parameter parentF7Param = this.getMemberF7Parameter(f7Param.getModelId(), f7Param.getDimensionId());
		parentF7Param.setEnableView(false);
		parentF7Param.setMultiSelect(false);
		parentF7Param.setViewId(f7Param.getViewId());
		parentF7Param.setReturnClassName(ListSelectedRow.class.getName());
		QFBuilder builder = new QFBuilder();
		// The parent of a new member must be one of the members already chosen; for selected
		// numbers A and B plus the none member, only A and B can be picked.
		builder.add("number", "in", memberNums);
		// 不区分成员不能选择
		builder.add("number", "!=", noneMember);
		parentF7Param.addCustomCommFilter(builder.toFilter());
		NewF7Utils.openF7(evt, parentF7Param);
	}
	
	/**
	 * 是否为自定义维度
	 */
	protected boolean isCusDim() {
		return DimTypeEnum.Custom == this.getDimTypeEnum();
	}

	private DimTypeEnum dimTypeEnum = null;

	protected DimTypeEnum getDimTypeEnum() {
		// The type is resolved once from the model cache by dimension id and then reused by every
		// isCusDim call.
		if (dimTypeEnum == null) {
			EpbsModelCache modelCache = this.getModelCache();
			DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(this.getF7Parameter().getDimensionId());
			this.dimTypeEnum = dimTypeBean.getDimTypeEnum();
		}
		return dimTypeEnum;
	}
	
	protected EpbsModelCache getModelCache() {
		return EpbsModelCacheHelper.get(this.getF7Parameter().getModelId());
	}
	
	@Override
	public MemberF7Parameter getF7Parameter() {
		if(f7Parameter != null) {
			// The page cache records the version of the cached parameter, and when it differs from
			// the field's version, the field is dropped and loaded from the cache again.
			String version = getF7ParamVersion(this.getPageCache());
			if(version != null) {
				// Long.valueOf needs decimal text, so the cached version must be numeric.
				if(Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
					// 版本变化后，需要重新创建
					f7Parameter = null;
				}
			}
		}
		if (f7Parameter == null) {

			// The cast requires the cached parameter to be an EmrMemberF7Parameter.
			f7Parameter = (EmrMemberF7Parameter) this.getF7FromCache(this.getPageCache());

			if (f7Parameter == null) {
				// With nothing cached, an empty parameter is created, and check and loadData still
				// run on it.
				f7Parameter = new EmrMemberF7Parameter();
			}
			f7Parameter.check();
			// 设置数据
			f7Parameter.loadData();
		}
		return f7Parameter;
	}
	
	/**
	 * 获取参数对象
	 */
    public MemberF7Parameter getMemberF7Parameter(Long modelId, Long dimensionId) {
        // Each call creates a new parameter; the parent lookup uses it so that the page's own
        // parameter is not changed.
        return new EmrMemberF7Parameter(modelId, dimensionId);
    }
	
	@Override
	public void destory() {
		super.destory();
	}
}
