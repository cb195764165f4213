/*
 * Drives a form for creating or editing a mapping relation between a set of source and a set of
 * target dimension/fields within one model and data model. When the form starts, it reads model,
 * bizmodel and an optional mapping_id from the form parameters, loads the stored relation when
 * editing, and embeds the "emr_mapping_entryshow" form in the "mappingcontent" area to show the
 * mapping entries. Changing either selector reopens that embedded form, and its close callback
 * writes mapping_id and dimfield_json into the page cache so the next reopen can pass them on.
 * Save and close are not finished here: once the checks pass, they are handed to the embedded form
 * as "btn_save" or "btn_close" messages. The cache_isinit flag marks the initial load and changes
 * which stored entry data the embedded form receives.
 */
package kd.epm.emr.formplugin.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrMappingEditPlugin extends AbstractEmrBaseListPlugin implements DynamicPage, IPluginProviderService {

	private static final String MAPPING_CONTENT = "mappingcontent";

	private static final String CALLBACK_MAPPING_DIMFIELDEDIT = "callback_mapping_dimfieldedit";

	private static final String CACHE_ISINIT = "cache_isinit";

	private static final String EMPTY_FLEX = "emptyflex";

	/**
	 * Dimension types From and Route are excluded from the dimension/field F7 lists in
	 * beforeF7Select.
	 */
	private static final List<String> consolidationDimFilter = Arrays.asList(
			new String[] { DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue() });

	/**
	 * Fields with a number, currency or ratio data type are also excluded from the F7 lists.
	 */
	private static final List<String> dataTypeFilter = Arrays.asList(
			new String[] { BizModelErDataTypeEnum.NUMBER.getCode(), BizModelErDataTypeEnum.CURRENCY.getCode(),
					BizModelErDataTypeEnum.RATIO.getCode() });

	public void afterCreateNewData(EventObject e) {
		// 获取参数
		final Long modelId = LongUtil.toLong(getFormCustomParam("model"));
		final Long bizModelId = LongUtil.toLong(getFormCustomParam("bizmodel"));
		if (IDUtils.isNull(modelId)) {
			getView().showErrorNotification(
					ResManager.loadKDString("体系不能为空。", "EmrMappingEditPlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		}
		if (IDUtils.isNull(bizModelId)) {
			getView()
					.showErrorNotification(ResManager.loadKDString("数据模型不能为空。", "EmrMappingEditPlugin_2",
							"epm-emr-formplugin", new Object[0]));
			return;
		}
		this.getModel().setValue("model", modelId);
		this.getModel().setValue("bizmodel", bizModelId);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// The number can only be typed on a new relation; in EDIT status it is locked, because the
		// duplicate check in checkBeforeSave only runs for new relations.
		this.getView().setEnable(Boolean.valueOf((status != OperationStatus.EDIT)), new String[] { "number" });
		// 是否编辑状态
		final Long mappingId = LongUtil.toLong(this.getFormCustomParam("mapping_id"));
		final boolean isEdit = IDUtils.isNotNull(mappingId);
		// A mapping_id in the form parameters is what marks edit mode, not the operation status.
		if (isEdit) {
			// 存储id
			this.getPageCache().put("mapping_id", mappingId + "");
			// 初始化页面数据
			getPageCache().put(CACHE_ISINIT, "true");
			this.initMappingRelation(mappingId);
			getPageCache().remove(CACHE_ISINIT);
		}
		// Only one of the two buttons is shown at a time, and itemClick sends both to actionSave.
		this.getView().setVisible(!isEdit, new String[] { "btn_save" });
		this.getView().setVisible(isEdit, new String[] { "btn_edit" });
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addF7SelectListener(this, new String[] { "origin_dimfield", "target_dimfield" });
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only non-metric fields of the current data model appear in the F7. Their dimension type
		// must not be From or Route, or they must have no dimension type, and their data type must
		// be outside dataTypeFilter.
		QFilter filter = new QFilter("bizmodel", "=", LongUtil.toLong(this.getModelValue("bizmodel_id")));
		filter.and(new QFilter("ismetric", "=", false));
		filter.and(
				new QFilter("dimension.dtypeid.type", "not in", consolidationDimFilter).or(new QFilter("dimension.dtypeid.type", "is null", null)));
		filter.and(new QFilter("datatye","not in",dataTypeFilter));
		evt.addCustomQFilter(filter);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		// This flag is set on every property change and never cleared in this class, so once
		// anything changes, closing always asks for confirmation.
		getPageCache().put("is_editpage_modify", "true");
		final String name = e.getProperty().getName();
		if (!Boolean.parseBoolean(getPageCache().get(CACHE_ISINIT))
				&& ("origin_dimfield".equals(name) || "target_dimfield".equals(name))) {
			this.openMappingEditForm();
		}
	}

	public void itemClick(ItemClickEvent evt) {
		final String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btn_save":
		case "btn_edit":
			this.actionSave();
			break;
		case "btn_close":
			// On close, an unsaved change asks for confirmation first. With no change and both
			// selectors empty, the form closes at once; otherwise the close is forwarded to the
			// embedded form as a "btn_close" message.
			if (Boolean.parseBoolean(getPageCache().get("is_editpage_modify"))) {
				this.getView().showConfirm(ResManager.loadKDString("检测到有内容变更但未保存，是否确定退出？", "EmrMappingEditPlugin_3",
						"epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("btn_close"));
			} else {
				// 获取左侧 维度/字段
				List<Long> originDimFieldIds = getDimFieldIds("origin_dimfield");
				List<Long> targetDimFieldIds = getDimFieldIds("target_dimfield");

				if (CollectionUtils.isEmpty(originDimFieldIds) && CollectionUtils.isEmpty(targetDimFieldIds)) {
					this.getView().close();
				} else {
					this.sendMessage("emr_mapping_entryshow", new EpbsContext("btn_close", null));
				}
			}
			break;
		default:
			break;
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		final String callBackId = event.getCallBackId();
		switch (callBackId) {
		case "btn_close":
			// The form closes only if the confirm box returns Yes; any other answer leaves it
			// open.
			if (MessageBoxResult.Yes == event.getResult()) {
				this.getView().close();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化页面单据数据。
	 * 
	 * @param mappingId id
	 */
	private void initMappingRelation(final Long mappingId) {
		// Loads the full relation, copies number, name and both selectors into the model, and
		// caches the entry texts before opening the embedded form.
		final QFilter idFilter = new QFilter("id", "=", mappingId);
		DynamicObject mappingDyn = BusinessDataServiceHelper.loadSingle("emr_mapping_relation", idFilter.toArray());
		if (mappingDyn != null) {
			this.getModel().setValue("number", mappingDyn.getString("number"));
			this.getModel().setValue("name", mappingDyn.getString("name"));
			// 源维度/字段
			final DynamicObjectCollection originDimFieldDyns = mappingDyn.getDynamicObjectCollection("origindimfield");
			this.getModel().setValue("origin_dimfield", (Object) originDimFieldDyns);
			// 目标维度/字段
			final DynamicObjectCollection targetDimFieldDyns = mappingDyn.getDynamicObjectCollection("targetdimfield");
			this.getModel().setValue("target_dimfield", (Object) targetDimFieldDyns);

			// 设置 缓存值
			DynamicObjectCollection mappingentry = mappingDyn.getDynamicObjectCollection("mappingentry");
			// Builds two lists in the same row order, so index i of each holds the source and
			// target text of entry row i. They are cached as JSON only when there are entry rows.
			if (CollectionUtils.isNotEmpty(mappingentry)) {
				final List<String> originRelationList = new ArrayList<String>(mappingentry.size());
				final List<String> targetRelationList = new ArrayList<String>(mappingentry.size());
				for (DynamicObject mapping : mappingentry) {
					originRelationList.add(mapping.getString("originmappingtext"));
					targetRelationList.add(mapping.getString("targetmappingtext"));
				}
				this.getPageCache().putBigObject("origin_dimfield_json", JSONUtils.toString(originRelationList));
				this.getPageCache().putBigObject("target_dimfield_json", JSONUtils.toString(targetRelationList));
			}
			// The embedded form is opened only when the record exists; a stale mapping_id leaves
			// the content area unopened.
			this.openMappingEditForm();
		}

	}

	/**
	 * 保存操作。
	 */
	private void actionSave() {
		// The first failed check stops the save and shows its own error notice.
		if (!this.checkBeforeSave()) {
			return;
		}
		final Map<String, Object> contextData = new HashMap<String, Object>(7);
		contextData.put("number", this.getModelValue("number"));
		contextData.put("name", this.getModelValue("name"));
		contextData.put("model", this.getModelId());
		contextData.put("bizmodel", LongUtil.toLong(this.getFormCustomParam("bizmodel")));
		// 维度/字段
		contextData.put("origin_dimfield", JSONUtils.toString(this.getDimFieldIds("origin_dimfield")));
		contextData.put("target_dimfield", JSONUtils.toString(this.getDimFieldIds("target_dimfield")));
		// Nothing is written to the database here; the collected values and the JSON id lists go
		// to the embedded form as a "btn_save" message.
		this.sendMessage("emr_mapping_entryshow", new EpbsContext("btn_save", contextData));
	}

	/**
	 * 保存前校验。
	 * 
	 * @return 校验是否通过
	 */
	private boolean checkBeforeSave() {
		// 编码
		final String number = (String) this.getModelValue("number");
		if (StringUtils.isBlank(number)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("编码不能为空。", "EmrMappingEditPlugin_4", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		// The number must be one or more ASCII letters, digits, '_' or '-': for example "MAP_01-a"
		// passes, while "MAP 01" and "映射" fail.
		if (!Pattern.matches("[0-9a-zA-Z_-]+", number)) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码只能输入数字、字母、减号和下划线。", "EmrMappingEditPlugin_5",
					"epm-emr-formplugin", new Object[0]));
			return false;
		}
		// 重复校验
		final Long mappingId = LongUtil.toLong(this.getPageCache().get("mapping_id"));
		final Long bizModelId = LongUtil.toLong(getModelValue("bizmodel_id"));
		// A new relation (no cached mapping_id) must have a number unique within model plus data
		// model. An existing relation that rules refer to must keep exactly its stored source and
		// target selections.
		if (IDUtils.isNull(mappingId)) {
			final QFilter existFilter = new QFilter("model", "=", this.getModelId());
			existFilter.and(new QFilter("bizmodel", "=", bizModelId));
			existFilter.and(new QFilter("number", "=", number));
			final boolean exists = QueryServiceHelper.exists("emr_mapping_relation", existFilter.toArray());
			if (exists) {
				getView().showErrorNotification(ResManager.loadKDString(
						"%1$s映射关系新增失败，已存在编码为%2$s的映射关系。", "EmrMappingEditPlugin_6", "epm-emr-formplugin",
						new Object[] { number, number }));
				return false;
			}
		} else {
			// 查询是否被引用。
			final List<DynamicObject> referencedRules = EmrMappingRelationServiceHelper
					.getReferencedRules(Collections.singletonList(mappingId));
			if (CollectionUtils.isNotEmpty(referencedRules)) {
				final QFilter idFilter = new QFilter("id", "=", mappingId);
				final DynamicObject mappingDyn = BusinessDataServiceHelper.loadSingle("emr_mapping_relation",
						"model.id,bizmodel.id,origindimfield,targetdimfield", new QFilter[] { idFilter });
				if (mappingDyn != null) {
					final String referenceRulesName = EmrMappingRelationServiceHelper.getReferenceRulesName(referencedRules);
					if (!this.checkDimField(mappingDyn, referenceRulesName, "origin_dimfield")) {
						return false;
					}
					if (!this.checkDimField(mappingDyn, referenceRulesName, "target_dimfield")) {
						return false;
					}
				}
			}
		}
		// 名称
		final OrmLocaleValue name = (OrmLocaleValue) this.getModelValue("name");
		if (name == null || name.isEmpty() || StringUtils.isBlank(name.getLocaleValue())) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("名称不能为空。", "EmrMappingEditPlugin_7", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		// 左侧 维度/字段
		final List<Long> originDimFields = this.getDimFieldIds("origin_dimfield");
		if (CollectionUtils.isEmpty(originDimFields)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("源维度/字段不能为空。", "EmrMappingEditPlugin_8", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		// 右侧 维度/字段
		final List<Long> targetDimFields = this.getDimFieldIds("target_dimfield");
		if (CollectionUtils.isEmpty(targetDimFields)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("目标维度/字段不能为空。", "EmrMappingEditPlugin_9", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 判断是否修改维度字段。
	 * 
	 * @param mappingDyn 已保存的映射关系
	 * @param referenceRulesName 引用该映射关系的规则名称
	 * @param field 维度字段标识
	 * @return 未修改时返回 true
	 */
	private boolean checkDimField(final DynamicObject mappingDyn, final String referenceRulesName,
			final String field) {
		// Maps the form field key to the column of the stored record, so the stored ids are
		// compared with the form's current selection.
		final String dbFieldKey = "origin_dimfield".equals(field) ? "origindimfield" : "targetdimfield";
		final DynamicObjectCollection dbDimFields = mappingDyn.getDynamicObjectCollection(dbFieldKey);
		final DynamicObjectCollection origindimfieldDyns = (DynamicObjectCollection) this.getModel().getValue(field);
		// If either side is empty, the comparison is skipped and the check passes.
		if (CollectionUtils.isNotEmpty(dbDimFields) && CollectionUtils.isNotEmpty(origindimfieldDyns)) {
			Set<Long> selectIdSet = origindimfieldDyns.stream().map(d -> d.getLong("fbasedataid_id"))
					.collect(Collectors.toSet());
			// The filter removes each stored id from selectIdSet as a side effect and keeps the
			// ones the selection lacks. Example: selected {1,2} and stored {2,3} leave selectIdSet
			// {1} and leaveBeanIds {3}, so the check fails; equal sets leave both empty and it
			// passes.
			Set<Long> leaveBeanIds = dbDimFields.stream().map(d -> d.getLong("fbasedataid_id"))
					.filter(beanId -> !selectIdSet.remove(beanId)).collect(Collectors.toSet());
			if (!selectIdSet.isEmpty() || !leaveBeanIds.isEmpty()) {
				getView().showErrorNotification("origin_dimfield".equals(field)
						? ResManager.loadKDString("当前映射关系被【%s】引用，不可以修改源维度/字段。", "EmrMappingEditPlugin_10", "epm-emr-formplugin", new Object[] { referenceRulesName })
						: ResManager.loadKDString("当前映射关系被【%s】引用，不可以修改目标维度/字段。", "EmrMappingEditPlugin_11", "epm-emr-formplugin", new Object[] { referenceRulesName }));
				return false;
			}
		}
		return true;
	}

	/**
	 * 打开映射关系动态列表。
	 */
	private void openMappingEditForm() {
		this.getView().setVisible(false, new String[] { "emptyflex" });
		// Any open instance of the embedded form is closed before a new one opens with the current
		// selections.
		InteractivePageUtil.closePage(this.getView(), "emr_mapping_entryshow");
		final Map<String, Object> paramValues = new HashMap<String, Object>(16);
		paramValues.put("model", this.getModelId());
		paramValues.put("bizmodel", this.getModelValue("bizmodel_id"));
		paramValues.put("origin_dimfield", JSONUtils.toString(this.getDimFieldIds("origin_dimfield")));
		paramValues.put("target_dimfield", JSONUtils.toString(this.getDimFieldIds("target_dimfield")));
		paramValues.put("mapping_id", this.getPageCache().get("mapping_id"));
		// On the initial load the form gets the two stored entry-text lists; afterwards it gets
		// the dimfield_json it last returned through closedCallBack.
		if (Boolean.parseBoolean(this.getPageCache().get(CACHE_ISINIT))) {
			paramValues.put("origin_dimfield_json", this.getPageCache().getBigObject("origin_dimfield_json"));
			paramValues.put("target_dimfield_json", this.getPageCache().getBigObject("target_dimfield_json"));
			paramValues.put("isinit", "true");
		} else {
			paramValues.put("dimfield_json", this.getPageCache().getBigObject("dimfield_json"));
		}
		final FormShowParameter showParam = new FormShowParameter();
		IFormView iFormView = this.getView();
		showParam.setFormId("emr_mapping_entryshow");
		showParam.setCustomParams((Map) paramValues);
		showParam.getOpenStyle().setTargetKey("mappingcontent");
		showParam.getOpenStyle().setShowType(ShowType.NewTabPage);
		showParam.setCaption(
				ResManager.loadKDString("映射关系动态列表", "EmrMappingEditPlugin_12", "epm-emr-formplugin", new Object[0]));
		showParam.setPageId(this.getTabPageId("emr_mapping_entryshow"));
		showParam.setParentFormId(iFormView.getFormShowParameter().getPageId());
		// Its close result comes back to closedCallBack under this action id.
		showParam.setCloseCallBack(new CloseCallBack(this, "callback_mapping_dimfieldedit"));
		iFormView.showForm(showParam);
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Closing without return data keeps the cached mapping_id and dimfield_json unchanged.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
		case CALLBACK_MAPPING_DIMFIELDEDIT:
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!returnDataMap.isEmpty()) {
				// Both values are cast to String, so the embedded form must return them as
				// strings.
				this.getPageCache().put("mapping_id", (String) returnDataMap.get("mapping_id"));
				this.getPageCache().putBigObject("dimfield_json", (String) returnDataMap.get("dimfield_json"));
			}
			break;
		default:
			break;
		}
	}

	private String getTabPageId(String formId) {
		// Gets the tab page id kept for formId in the page cache and also records it under
		// "tab_paege_id" in the page cache and ThreadCache.
		String tabPageId = InteractivePageUtil.getPageIdAndCache(this.getPageCache(), formId);
		this.getPageCache().put("tab_paege_id", tabPageId);
		ThreadCache.put("tab_paege_id", tabPageId);
		return tabPageId;
	}

	/**
	 * 获取 左/右侧 维度字段值
	 * 
	 * @param key 维度字段标识
	 * @return 维度字段id列表，字段值不是多选基础资料时返回 null
	 */
	private List<Long> getDimFieldIds(String key) {
		Object value = this.getModel().getValue(key);
		// Reads the fbasedataid_id of each selected row. Any value that is not a multi-select
		// base-data collection returns null rather than an empty list.
		if (value instanceof MulBasedataDynamicObjectCollection) {
			return ((MulBasedataDynamicObjectCollection) value).stream().map(d -> d.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
		}
		return null;
	}
}
