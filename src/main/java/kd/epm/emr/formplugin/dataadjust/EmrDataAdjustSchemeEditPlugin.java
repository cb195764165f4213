/*
 * Drives the edit form of a data adjustment scheme. On create, it fills the dimension-field entry
 * from the business model's control settings. On load, it restores display names, the data-range
 * marker and the adjustment-type options. Each row of the field and default entries gets either
 * its member column or its value column enabled, depending on whether the row's field is backed by
 * a dimension. Clicks open member pickers, a modal data-range selector or a field list, and
 * closedCallBack routes each result by action id back into the matching entry. Model and
 * business-model ids come from form custom params while adding and from the bill's reference
 * fields otherwise, and most lookups go through the model cache keyed by these two ids.
 */
package kd.epm.emr.formplugin.dataadjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.dataadjust.helper.DataAdjPluginHelper;
import kd.epm.emr.formplugin.dataadjust.model.DataAdjRangeVo;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**  
 * 功能说明：EMR 编辑-数据调整方案PLUGIN 
 */
public class EmrDataAdjustSchemeEditPlugin extends AbstractEmrBaseFormPlugin implements IBillPlugin, EntryGridBindDataListener, IEntryDataOperator {

    public  static  final  String DFVALUE_TOOLBAR = "dfvaluetoolbar";
    public  static  final  String DF_MEMBER_NAME = "dfmembername";

    /**
     * Entry holding the dimension fields that the business model's control settings name; rows
     * carry field, member and value columns.
     */
    private static final String FIELD_ENTRY = "fieldentry";
    private static final String DATA_RANGE = "datarange";
    private static final String DATA_RANGE_ENTRY = "datarangeentry";
	/**
	 * Close-callback action id for the member picker opened from the field entry's member text.
	 */
	private static final String MEMBER_SELECT = "member_select";
    public static final String DEFAULT_ENTRY = "defaultentry";
    /**
     * Close-callback action id for the field list opened by the "adddfentry" toolbar item; its
     * rows become default-entry rows.
     */
    public static final String FIELDSELECT = "fieldselect";

    public static final String DFADVCONAP = "dfadvconap";
    /**
     * Close-callback action id for the member picker opened from the default entry's member name
     * column.
     */
    public static final String DEFAULT_MEMBER_SELECT = "default_member_select";
    private static final String ADJ_TYPE = "adjtype";
    /**
     * Close-callback action id for the modal data-range selector; its result replaces the rows of
     * DATA_RANGE_ENTRY.
     */
    private static final String CALLBACK_DATA_RANGE_SELECT = "callback_data_range_select";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these three controls are routed through click to the two member pickers and
		// the data-range selector.
		addClickListeners("membertext", DATA_RANGE, DF_MEMBER_NAME);
		addItemClickListeners("advcontoolbarap", DFVALUE_TOOLBAR);
		EntryGrid entryGrid = this.getControl(FIELD_ENTRY);
		// Registering this plugin on the field entry grid makes entryGridBindData reapply the
		// column enablement each time the grid binds data.
		entryGrid.addDataBindListener(this);
	}

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        this.setFileEntryEnable();
    }

    private void setFileEntryEnable() {
        // A "schememodel" of "1" shows the advanced panel and "2" shows the adjustment type; any
        // other value hides both.
        this.getView().setVisible("1".equals(this.getValue("schememodel")), DFADVCONAP);
        this.getView().setVisible("2".equals(this.getValue("schememodel")), ADJ_TYPE);

        this.setColEnable(FIELD_ENTRY, "field", "membertext", "fieldvalue");
        this.setColEnable(DEFAULT_ENTRY, "dffield", DF_MEMBER_NAME, "dfvalue");
    }

    /**
     * Walks every row of the given entry and looks up its field in the cached business model. A
     * field with a non-null dimension id gets the member column enabled and the value column
     * disabled; any other field gets the reverse. For example, a row whose field has dimension id
     * 123 can pick a member but cannot type a value. Rows whose field id is not found in the
     * business model are left as they are.
     */
    private void setColEnable(String entryKey, String fieldKey, String memberKey, String valueKey) {
        BizModelBean bizModelCache = EmrModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                IBizModelDim field = bizModelCache.getBizModelDim(entryEntity.get(i).getLong(fieldKey));
                if (field != null) {
                    this.getView().setEnable(IDUtils.isNotNull(field.getDimensionId()), i, memberKey);
                    this.getView().setEnable(IDUtils.isNull(field.getDimensionId()), i, valueKey);
                }
            }
        }
    }

    @Override
	public void afterCreateNewData(EventObject e) {
		// The parent runs first so the base form data exists before this plugin writes model,
		// business model and field rows into it.
		super.afterCreateNewData(e);
		this.initPageData();
		// Resetting the changed flag keeps the values written by initPageData from counting as
		// unsaved user edits.
		this.getModel().setDataChanged(false);
	}

	private void initPageData() {
		Long modelId = getModelId();
		Long bizModelId = getBizModelId();

		this.setValue("model", modelId);
		this.setValue("bizmodel", bizModelId);

		// Model and business model are set before the field rows are built, and the rows are built
		// before setFileEntryEnable, which reads each row's field to decide column enablement.
		this.loadDimFieldSetting(modelId, bizModelId);

		this.setFileEntryEnable();

		boolean multiModel = EmrModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId()).isMultiModel();
		// A new scheme defaults to "1" (adjust data) for a multi-model business model and to "2"
		// (add data) otherwise, matching the options that setAdjTypeComboItems offers.
		this.setAdjTypeComboItems(multiModel ? "1" : "2");
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Locking runs first, then column enablement, and then the display names, which are filled
		// from the cache because only ids are read back from the rows.
		this.setPageEnableEdit();
        this.setFileEntryEnable();
        this.setDimFieldsSettingShowText(FIELD_ENTRY, "field", "fieldname", "member", "membertext");
        this.setDimFieldsSettingShowText(DEFAULT_ENTRY, "dffield", "dffieldname", "dfmember", DF_MEMBER_NAME);

        // The data-range field only shows a "filled" marker text; the range itself lives in
        // DATA_RANGE_ENTRY, so the marker is restored whenever that entry has rows.
        if (CollectionUtils.isNotEmpty(this.getView().getModel().getEntryEntity(DATA_RANGE_ENTRY))) {
            this.getModel().setValue(DATA_RANGE, ResManager.loadKDString("已填写", "EmrDataAdjustSchemeEditPlugin_1", "epm-emr-formplugin"));
        }

        // The stored adjustment type is passed back in so that rebuilding the combo items keeps
        // the saved selection.
        this.setAdjTypeComboItems(this.getValue(ADJ_TYPE).toString());

        // Clears the changed flag raised by the display-text and marker writes above, so a freshly
        // loaded scheme is not reported as modified.
        this.getModel().setDataChanged(false);
	}

	/**
	 * Rebuilds the adjustment-type options: "2" (add data) is always offered, and "1" (adjust
	 * data) only when the business model is multi-model. The given value is then written back into
	 * the field.
	 */
	private void setAdjTypeComboItems(String adjValue) {
        ComboEdit adjTypeCombo = this.getControl("adjtype");
        boolean multiModel = EmrModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId()).isMultiModel();
        List<ComboItem> comboItems = Lists.newArrayList(new ComboItem(new LocaleString(ResManager.loadKDString("新增数据", "EmrDataAdjustSchemeEditPlugin_4", "epm-emr-formplugin")), "2"));
        if (multiModel) {
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("调整数据", "EmrDataAdjustSchemeEditPlugin_3", "epm-emr-formplugin")), "1"));
        }
        adjTypeCombo.setComboItems(comboItems);
        this.setValue(ADJ_TYPE, adjValue);
    }

    private void setDimFieldsSettingShowText(String entryKey, String fieldIdKey, String fieldNameKey,
                                             String memberIdKey, String memberNameKey) {
        long modelId = this.getModelId();
        BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(this.getBizModelId());
        // Each row gets its field name from the business-model dimension and, when a member id is
        // set, its member name from the member cache of that field's dimension. Rows with an
        // unknown field or an unknown member keep their current text.
        this.batchEditEntryData(entryKey, rowArg->{
            DynamicObject row = (DynamicObject) rowArg;

            IBizModelDim fieldInfo = bizModel.getBizModelDim(row.getLong(fieldIdKey));
            if (fieldInfo != null) {
                row.set(fieldNameKey, fieldInfo.getNameString());
                long member = row.getLong(memberIdKey);
                if (IDUtils.isNotNull(member)) {
                    MemberBean memberBeanById = EmrMemberCacheHelper.get(modelId, fieldInfo.getDimensionId())
                            .getMember(member);
                    if (memberBeanById != null) {
                        row.set(memberNameKey, memberBeanById.getNameString());
                    }
                }
            }
        });
    }

	/**
	 * Collectors.toMap throws IllegalStateException if two fields share a number, so field numbers
	 * are expected to be unique within the business model.
	 */
	private void loadDimFieldSetting(Long modelId, Long bizModelId) {
		Map<String, FieldInfo> fieldMap = getFields().stream().collect(Collectors.toMap(FieldInfo::getNumber, e -> e));
        List<String> dimFields = DataAdjustSchemeHelper.getCurBizModelControlSettingDimFields(modelId, bizModelId);
		// The entry is sized to the number of control-setting fields, and the callback fills row i
		// from the i-th field number. A number that getFields does not return, such as an excluded
		// entity or route dimension, leaves that row's name, id and data type unset.
		this.reloadEntryData(FIELD_ENTRY, dimFields.size(), rowArg -> {
		    ForObject forObject = (ForObject)rowArg;
            String dimFiledNumber = dimFields.get(forObject.getForIndex());

            DynamicObject rowEntity = forObject.getForRowObjet();
			FieldInfo fieldInfo = fieldMap.get(dimFiledNumber);
			if (fieldInfo != null) {
				rowEntity.set("fieldname", fieldInfo.getName());
				rowEntity.set("field", fieldInfo.getId());
				rowEntity.set("datatype", fieldInfo.getType().getCode());
			}
		});
    }

	/**
	 * 有数据调整方案后，不可维护
	 */
	private void setPageEnableEdit() {
		// Base info is editable only by the creator or a model root-permission holder. The field
		// entry and adjustment type are also locked when checkExistBillScheme reports a bill for
		// this scheme's id.
		boolean isCreatorOrModelManager = this.isCreatorOrModelManager();

		this.getView().setEnable(isCreatorOrModelManager, "baseinfoflex");
		boolean existBill = DataAdjustSchemeHelper.checkExistBillScheme(this.getModel().getValue("id"));
		this.getView().setEnable(isCreatorOrModelManager && !existBill, FIELD_ENTRY, ADJ_TYPE);
	}

    /**
     * A user with root permission on the model passes without the creator check. Otherwise the
     * current user id must equal the creator's id, and a creator value that is not a
     * DynamicObject, such as an empty one, yields false.
     */
    private boolean isCreatorOrModelManager() {
        boolean isUserHasRootPermByModel = ModelPermHelper.isUserHasRootPermByModel(getModelId(), AppTypeEnum.EMR);
        if (isUserHasRootPermByModel) {
            return true;
        }
        Object creator = this.getModel().getValue("creator");
        if (creator instanceof DynamicObject) {
            return UserUtils.getUserId().equals(((DynamicObject) creator).getLong("id"));
        }
        return false;
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// A NewEntry operation adds a row that has no enablement yet, so column enablement is
		// reapplied for all rows.
		if (args.getSource() instanceof NewEntry) {
			this.setFileEntryEnable();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String controlKey = ((Control) evt.getSource()).getKey();
		// Both member columns share memberSelect and differ only in entry, field and member keys
		// and the callback id, so the result returns to the matching entry.
		switch (controlKey) {
			case "membertext":
			    this.memberSelect(FIELD_ENTRY, "field", "member", MEMBER_SELECT);
				break;
			case DF_MEMBER_NAME:
			    this.memberSelect(DEFAULT_ENTRY, "dffield", "dfmember", DEFAULT_MEMBER_SELECT);
				break;
			case DATA_RANGE:{
			    this.showDataRange();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Opens the rule-factor selector as a modal in adjust-range mode. The current DATA_RANGE_ENTRY
	 * rows are converted to scope dimensions and serialized as the "scopes" param, so the selector
	 * opens with the saved range. The result returns to dataRangeCallBack under
	 * CALLBACK_DATA_RANGE_SELECT.
	 */
	private void showDataRange() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("modelid", this.getModelId());
		fsp.setFormId("emr_rule_factors_select");
		fsp.setCustomParam("bizmodelid", this.getBizModelId());
		fsp.setCustomParam("primaryKey", "ScopedF7");
		fsp.setCustomParam("isAdjRange", true);

		// 高级设置维度值
		List<RuleScopeDim> convert2ScopeDim = DataAdjPluginHelper.
				convert2ScopeDim(this.getModelId(), this.getBizModelId(), this.getModel().getEntryEntity(DATA_RANGE_ENTRY));
		fsp.setCustomParam("scopes", JSONUtils.toString(convert2ScopeDim));
		fsp.setCustomParam("isFieldFillIn", false);
		fsp.setCustomParam("excludeFromRouteDims",true);
		fsp.setCustomParam("isLockExclude", "true");
		fsp.setCustomParam("isLockRange", "false");
		fsp.setCustomParam("nullable", "true");
		fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_DATA_RANGE_SELECT));
		fsp.setCaption(ResManager.loadKDString("规定的数据范围", "EmrDataAdjustSchemeEditPlugin_2", "epm-emr-formplugin"));
		this.getView().showForm(fsp);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only "adddfentry" is handled here; other items of the two registered toolbars fall
		// through with no action.
		switch (itemKey) {
		case "adddfentry":
			this.showFieldSelect();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a multi-select list of the business model's fields, limited to the current model and
	 * business model and to fields not already in the default entry, ordered by seq. For example,
	 * with fields 10, 11 and 12 and a default entry that already has 11, only 10 and 12 are
	 * offered.
	 */
	private void showFieldSelect() {
		ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("emr_relationmodelentity", true,
				new CloseCallBack(this, FIELDSELECT));
		long modelId = this.getModelId();
		Long bizModelId = this.getBizModelId();

		BizModelBean bizModelCache = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
		DynamicObjectCollection dfEntries = this.getModel().getEntryEntity(DEFAULT_ENTRY);
        Set<Long> selectFieldIds = dfEntries.stream().map((e) -> e.getLong("dffield")).collect(Collectors.toSet());

        List<Long> fieldIds = bizModelCache.getBizModelDimCollection(true).stream()
            .map(IBaseBizModelDim::getId)
            .filter((e) -> !selectFieldIds.contains(e))
			.collect(Collectors.toList());

		listShowParameter.getListFilterParameter().setFilter(
				new QFilter("model", "=", modelId)
						.and("bizmodel", "=", bizModelId)
						.and("id", "in", fieldIds));
		listShowParameter.getListFilterParameter().setOrderBy("seq asc");
		this.getView().showForm(listShowParameter);
	}

    /**
     * Resolves the current row's field first by FieldInfo id and then by dimension id. If neither
     * matches, no picker opens. The picker is single-select, allows the root, and shows only
     * stored members; for a currency dimension it also hides members numbered DC and EC. It
     * preselects the row's current member and limits views to those the business model assigns to
     * the field.
     */
    private void memberSelect(String entryKey, String fieldKey, String memberKey, String closeCallBackKey) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
        Long fieldId = LongUtil.toLong(this.getModel().getValue(fieldKey, rowIndex));
        Long memberId = LongUtil.toLong(this.getModel().getValue(memberKey, rowIndex));
        Optional<FieldInfo> first = getFields().stream().filter(f -> IDUtils.equals(f.getId(), fieldId)).findFirst();
        if (first.isPresent()) {
        } else {
            first = getFields().stream().filter(f -> IDUtils.equals(f.getDimId(), fieldId)).findFirst();
            if (first.isPresent()) {
            } else {
                return;
            }
        }

        Long dimId = first.get().getDimId();
        EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), dimId);
        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(true);
        f7Param.setMultiSelect(false);
        QFilter qFilter = new QFilter("storagetype", "=", MemberStorageTypeEnum.STORED.getValue());
        DimensionBean dimension = (DimensionBean) EmrModelCacheHelper.get(getModelId()).getDimensionById(dimId);
        if (dimension != null && DimTypeEnum.Currency == dimension.getDimType().getDimTypeEnum()) {
            qFilter.and(new QFilter("number", "not in", Lists.newArrayList("DC", "EC")));
        }
        f7Param.setCustomCommFilters(qFilter.toSerializedString());
        f7Param.setSelectIds(Sets.newHashSet(memberId));
        f7Param.setEnableDimension(false);

        List<Long> dimViewIds = EmrModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId()).
                getDimViewIds(fieldId);
        f7Param.setViewFilterList(dimViewIds);
        MemberF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, closeCallBackKey));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String property = e.getProperty().getName();
		switch (property) {
            case "fieldname":
                // Reading "fieldname" without a row index returns the current row's value; it is
                // matched against each field's lower-case number, and an unmatched name clears the
                // field id.
                String fileName = (String)this.getValue("fieldname");
                Optional<FieldInfo> first = getFields().stream()
                    .filter(f -> f.getLowerCaseNumber().equals(fileName))
                    .findFirst();
                if (first.isPresent()) {
                    this.setValue("field", first.get().getId());
                } else {
                    this.setValue("field", null);
                }
                // The member, member text and value belonged to the previous field, so they are
                // cleared before the enablement is recomputed for the new field.
                this.setValue("membertext", null);
                this.setValue("member", null);
                this.setValue("fieldvalue", null);

                this.setFileEntryEnable();
                break;
            case "membertext":
                // Clearing the member text by hand also clears the stored member id, so the row
                // keeps no id that has no visible name.
                if (StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                    this.setValue("member", null);
                }
                break;
            case DF_MEMBER_NAME:
                if (StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                    this.setValue("dfmember", null);
                }
                break;
            case DATA_RANGE:
                // Blanking the "filled" marker discards the whole saved range, so the marker and
                // DATA_RANGE_ENTRY stay consistent.
                if (StringUtils.isBlank((String) e.getChangeSet()[0].getNewValue())) {
                    this.getModel().deleteEntryData(DATA_RANGE_ENTRY);
                }
                break;
            case "schememodel": {
                this.getView().setVisible("1".equals(this.getValue("schememodel")), DFADVCONAP);
                this.getView().setVisible("2".equals(this.getValue("schememodel")), ADJ_TYPE);
                break;
            }
		}
    }

    /**
     * The filtered field list is held in the thread cache under a key built from the
     * business-model id, so repeated calls in one request reuse it. Fields that DataAdjustHelper
     * treats as form-entity or route dimensions are left out.
     */
    private List<FieldInfo> getFields() {
        return ThreadCache.get("EmrDataAdjustSchemeEdit_getFields" + getBizModelId(), () -> DataAdjustHelper
                .getFields(this.getModelId(), getBizModelId()).stream()
                .filter(f -> !DataAdjustHelper.isFormEntityOrRouteDim(EmrModelCacheHelper.get(this.getModelId()), f))
                .collect(Collectors.toList()));
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		switch (actionId) {
            case MEMBER_SELECT:
                this.memberSelectCallBack(returnData, FIELD_ENTRY, "member", "membertext");
                break;

            case CALLBACK_DATA_RANGE_SELECT:
                this.dataRangeCallBack(returnData);
                break;
            case DEFAULT_MEMBER_SELECT:
                this.memberSelectCallBack(returnData, "defaultentry", "dfmember", DF_MEMBER_NAME);
                break;
            case FIELDSELECT:
                if (returnData instanceof ListSelectedRowCollection) {
                    this.fieldSelectCallBack((ListSelectedRowCollection) returnData);
                }
                break;
            default:
                break;
        }
	}

	/**
	 * A null result leaves the range unchanged, and an empty collection clears the marker, which
	 * through propertyChanged also removes the range rows. Otherwise the returned scopes become
	 * range rows: the old rows are deleted first so that the new range replaces the old one rather
	 * than being appended to it.
	 */
	private void dataRangeCallBack(Object returnData) {
		if (returnData != null) {
			DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
			if (collection == null || collection.isEmpty()) {
				this.getModel().setValue(DATA_RANGE, null);
				return;
			}
			// 成员、条件
			List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);

			List<DataAdjRangeVo> rangeVoList = DataAdjPluginHelper.convertToRangeVo(scopes);

			this.getModel().deleteEntryData(DATA_RANGE_ENTRY);
			this.batchCreateEntryData(DATA_RANGE_ENTRY, rangeVoList.size(), rowArg->{
			    ForObject forObject = (ForObject) rowArg;
			    DynamicObject rowEntity = forObject.getForRowObjet();
			    DataAdjRangeVo rangeVo = rangeVoList.get(forObject.getForIndex());

                rowEntity.set("fieldnumber", rangeVo.getFieldNumber());
                rowEntity.set("memberid", rangeVo.getMemberId());
                rowEntity.set("memberscope", rangeVo.getScope());
                rowEntity.set("condition", rangeVo.getConditionJson());
            });

			this.getModel().setValue(DATA_RANGE, ResManager.loadKDString("已填写", "EmrDataAdjustSchemeEditPlugin_1", "epm-emr-formplugin"));
		}
	}

    /**
     * Appends one default-entry row per selected list row, in selection order, taking the field id
     * from the row's primary key. The same member-or-value enablement as setColEnable is applied
     * to each new row. A key that does not resolve to a business-model field still yields a row,
     * but it stays blank.
     */
    private void fieldSelectCallBack(ListSelectedRowCollection list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        BizModelBean bizModelCache = EmrModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
        batchCreateEntryData(DEFAULT_ENTRY, list.size(), rowArg->{
            ForObject forObject = (ForObject)rowArg;

            IBizModelDim field = bizModelCache.getBizModelDim(LongUtil.toLong(list.get(forObject.getForIndex()).getPrimaryKeyValue()));
            if (field != null) {
                forObject.getForRowObjet().set("dffield", field.getId());
                forObject.getForRowObjet().set("dffieldname", field.getNameString());
                this.getView().setEnable(IDUtils.isNotNull(field.getDimensionId()), forObject.getRowIndex(), DF_MEMBER_NAME);
                this.getView().setEnable(IDUtils.isNull(field.getDimensionId()), forObject.getRowIndex(), "dfvalue");
            }
        });
    }

	/**
	 * Only the first selected member is used, matching the single-select picker, and it is written
	 * with its name into the entry's current row; an empty selection changes nothing.
	 */
	private void memberSelectCallBack(Object returnData, String entryKey, String memberKey, String memberNameKey) {
		if (!(returnData instanceof MultiF7Result)) {
			return;
		}
		MultiF7Result member = (MultiF7Result) returnData;
		List<EpbsSelectedMember> memberList = member.getSelectedMemberList();
		if (CollectionUtils.isNotEmpty(memberList)) {
			int selectId = this.getModel().getEntryCurrentRowIndex(entryKey);
			this.getModel().setValue(memberKey, memberList.get(0).getId(), selectId);
			this.getModel().setValue(memberNameKey, memberList.get(0).getName(), selectId);
		}
	}

	/**
	 * While adding, the id comes from the "bizmodel" custom param that opened the form; otherwise
	 * it is read from the bill's business-model reference, falling back to 0 when that reference
	 * is not set.
	 */
	private Long getBizModelId() {
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			return (Long) this.getFormCustomParam("bizmodel");
		}
		Object value = this.getModel().getValue("bizmodel");
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return 0L;
	}

	@Override
	public long getModelId() {
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			return (Long) this.getFormCustomParam("model");
		}
		Object value = this.getModel().getValue("model");
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return 0L;
	}
}
