/*
 * Drives the form for importing adjustment data. On creation it fills the scheme dropdown from the
 * modelId and bizModelId form parameters and hides the dimension-replace field, which is shown
 * again only while import type "2" is selected. A modal dimension picker returns name and id
 * pairs. closedCallBack turns them into a map from dimension id to member ids, stores it as JSON
 * in the page cache under DIM_REPLACE_MAP, and writes a readable summary into the field. Pressing
 * OK checks the scheme and, for type "2", the cached map, then asks for confirmation; the job
 * builder and handler methods carry the same parameters and map into the import, and afterSuccess
 * logs the result, notifies the parent view and closes.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.dataadjust.AdjustDataImportContext;
import kd.epm.emr.business.dataadjust.AdjustDataImportHandler;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

/**
 * 数据补录导入插件
 */
public class EmrAdjDataImportPlugin extends BaseImportBasePlugin {

	/**
	 * 维度替换map键
	 */
	public static final String DIM_REPLACE_MAP = "dimReplaceMap";

	/**
	 * 导入类型
	 */
	public static final String ADJIMPORTTYPE = "adjimporttype";

	/**
	 * 维度替换
	 */
	public static final String DIMREPLACE = "dimreplace";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the dimreplace control lets click() open the dimension picker when it is
		// pressed.
		addClickListeners(DIMREPLACE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getModel().setValue("radiogroupfield", 3);
		// 标签说明
		Label tiplabel = getView().getControl("tiplabel");
		tiplabel.setText(ResManager.loadKDString("注：会按数据模型的唯一性设置覆盖更新数据。", "EmrAdjDataImportPlugin_2",
				"epm-emr-formplugin", new Object[] {}));
	
		// 补录方案
		setSchemeComboItems();
		// The dimension-replace field starts hidden because it only matters for import type "2";
		// propertyChanged shows it again when that type is chosen.
		getView().setEnable(false, "flexpanelap");
		getView().setVisible(false, DIMREPLACE);
	}

	/**
	 * 补录方案下拉
	 */
	private void setSchemeComboItems() {
		// The casts require the caller to pass modelId and bizModelId as Long values.
		Long modelId = (Long) this.getFormCustomParam("modelId");
		Long bizModelId = (Long) this.getFormCustomParam("bizModelId");

		// Schemes are ordered by createtime ascending, so the first item is the oldest; each
		// item's value is the scheme id as a string.
		List<ComboItem> comboItems = DataAdjustSchemeHelper
				.queryByDefaultQFilter(modelId, bizModelId, "1", "id,name", "createtime asc")
				.stream().map(e -> new ComboItem(new LocaleString(e.getString("name")), e.getString("id")))
				.collect(Collectors.toList());
		ComboEdit control = (ComboEdit) this.getControl("scheme");
		control.setComboItems(comboItems);
		// The first (oldest) scheme is preselected when any exists; with none, the scheme stays
		// empty and checkBeforeClick blocks the import.
		if (CollectionUtils.isNotEmpty(comboItems)) {
			this.getModel().setValue("scheme", comboItems.get(0).getValue());
		}
	}

	protected boolean isImportBySync() {
		return true;
	}

	protected RealTimeJobBuilder getRealTimeJobBuilder() {
		// Unboxing into long throws NullPointerException if either form parameter is missing.
		long modelId = (Long) this.getFormCustomParam("modelId");
		long bizModelId = (Long) this.getFormCustomParam("bizModelId");
		// The task rebuilds its handler only from these custom params, so every input it needs is
		// copied here; DIM_REPLACE_MAP holds the JSON written by closedCallBack, or null when no
		// dimensions were chosen.
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
		// 不需要关闭按钮
		realTimeJobBuilder.setShowClose(false)
				.setJobTitle(ResManager.loadKDString("导入数据中，请勿关闭页面。", "EmrAdjDataImportPlugin_8",
						"epm-emr-formplugin", new Object[] {}))
				.setTaskClassName(EmrAdjImportTask.class.getName()).addCustomParams("modelId", modelId)
				.addCustomParams("bizModelId", bizModelId).addCustomParams("schemeId", getSchemeId())
				.addCustomParams("adjImportType", getModel().getValue(ADJIMPORTTYPE))
				.addCustomParams(DIM_REPLACE_MAP, getPageCache().getBigObject(DIM_REPLACE_MAP));
		return realTimeJobBuilder;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (DIMREPLACE.equals(key)) {
			// The current cached map goes to the picker so it can start from the earlier choice;
			// the DIMREPLACE action id lets closedCallBack tell this dialog's result apart.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(this.getMetaDataEntity(getView(), "emr_dataadj_import_dim"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("modelId", getModelId());
			long bizModelId = (Long) this.getFormCustomParam("bizModelId");
			showParameter.setCustomParam("bizModelId", bizModelId);
			showParameter.setCustomParam(DIM_REPLACE_MAP, getPageCache().getBigObject(DIM_REPLACE_MAP));
			CloseCallBack callBack = new CloseCallBack(this.getPlugin(), DIMREPLACE);
			showParameter.setCloseCallBack(callBack);
			getView().showForm(showParameter);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		// A dialog closed without data leaves the earlier selection and cached map untouched.
		if (returnData == null) {
			return;
		}
		String actionId = event.getActionId();
		if (DIMREPLACE.equals(actionId)) {
			// The picker returns (dimension id, name) pairs mapped to (member id, name) pairs; the
			// LinkedHashMap keeps the picker's order in the summary label.
			LinkedHashMap<Pair<Long, String>, List<Pair<Long, String>>> dimReplaceMap = (LinkedHashMap<Pair<Long, String>, List<Pair<Long, String>>>) returnData;
			// id为键的map，后台数据处理需要
			Map<Long, List<Long>> result = new LinkedHashMap<>(16);
			// 展示用数据
			List<String> labeList = new ArrayList<>(16);
			for (Map.Entry<Pair<Long, String>, List<Pair<Long, String>>> kv : dimReplaceMap.entrySet()) {
				// For example, key (101, "Entity") with members (1, "A") and (2, "B") gives the
				// label "Entity：A,B" and the entry 101 -> [1, 2].
				labeList.add(kv.getKey().p2 + "：" + kv.getValue().stream().map(e -> e.p2).collect(Collectors.joining(",")));
				// computeIfAbsent merges member ids when two keys carry the same dimension id,
				// instead of one replacing the other.
				result.computeIfAbsent(kv.getKey().p1, k -> {
					return new ArrayList<>(16);
				}).addAll(kv.getValue().stream().map(e -> e.p1).collect(Collectors.toList()));
			}
			// JSON object keys are strings, which is why EmrAdjImportTask converts each key back
			// to a long.
			getPageCache().putBigObject(DIM_REPLACE_MAP, JSONUtils.toJson(result));
			// Label entries are joined with a full-width semicolon.
			getModel().setValue(DIMREPLACE, String.join("；", labeList));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ExcelImportHandler getExcelImportHandler() {
		long modelId = (Long) getFormCustomParam("modelId");
		long bizModelId = (Long) this.getFormCustomParam("bizModelId");
		long schemeId = getSchemeId();
		// The map stays null when no dimension replacement was chosen.
		Map<String, Set<String>> dimReplaceMap = null;
		Object dimReplaceMapStr = this.getPageCache().getBigObject(DIM_REPLACE_MAP);
		if (dimReplaceMapStr != null) {
			dimReplaceMap = JSONUtils.parse(dimReplaceMapStr.toString(), Map.class);
		}
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		DataInputAdjustScheme scheme = DataAdjustSchemeHelper.getScheme(modelId, bizModelId, schemeId);
		Map<String, DataAdjRangeDetail> schemeDataRangeConfig = DataAdjustRangeHelper.getSchemeDataRange(modelId,
				bizModelId, schemeId);
		// Calling toString() on the import type requires an import type to be selected.
		AdjustDataImportContext context = new AdjustDataImportContext(emrModelCache,
				emrModelCache.getBizModelById(bizModelId), scheme, schemeDataRangeConfig,
				DataAdjustHelper.getFields(modelId, bizModelId), schemeId, getModel().getValue(ADJIMPORTTYPE).toString(),
				dimReplaceMap);
		// Every import built here runs with the ADD operation type.
		context.setOperationType(MemberOperEnum.ADD);
		return new AdjustDataImportHandler(context);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		case ADJIMPORTTYPE:
			// 覆盖导入才需要维度替换
			getView().setVisible(isReplaceType(), DIMREPLACE);
			break;
		case DIMREPLACE:
			// A blank value means the user cleared the field, so the cached map is removed; after
			// that checkBeforeClick rejects a type "2" import and the job receives no replacement
			// map.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newValue)) {
				this.getPageCache().removeBigObject(DIM_REPLACE_MAP);
				getModel().setValue(DIMREPLACE, null);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			// Checks run first; a true result means a tip was already shown and the import must
			// not start.
			boolean result = checkBeforeClick();
			if (this.isReplaceType()) {
				// 覆盖导入需要确认
				evt.setCancel(true);
				if (result) {
					return;
				}
				getView().showConfirm(ResManager.loadKDString(
						"当前导入模式为覆盖导入，会按设置的替换维度成员先删除数据后，再执行导入，且导入数据只会包含替换维度成员的记录。确认执行导入？", "EmrAdjDataImportPlugin_7",
						"epm-emr-formplugin", new Object[] {}), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("replace_import", this));
			} else {
				// For other types the click goes on to the base import only when the checks pass.
				evt.setCancel(result);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only a Yes answer to the replace_import confirmation starts the import; this is the sole
		// path for import type "2".
		if ("replace_import".equals(event.getCallBackId()) && MessageBoxResult.Yes == event.getResult()) {
			this.$doImport();
		}
	}

	/**
	 * 弹窗前检查
	 * 
	 * @return true:不继续弹窗,false:继续弹窗
	 */
	private boolean checkBeforeClick() {
		// Checks run in order, first the scheme and then the replace map for import type "2", so
		// only the first problem found is shown; true stops the import.
		if (IDUtils.isNull(getSchemeId())) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择补录方案。", "EmrAdjDataImportPlugin_4", "epm-emr-formplugin", new Object[] {}));
			return true;
		}
		if (this.isReplaceType() && this.getPageCache().getBigObject(DIM_REPLACE_MAP) == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要替换的维度。", "EmrAdjDataImportPlugin_5",
					"epm-emr-formplugin", new Object[] {}));
			return true;
		}
		return false;
	}

	private boolean isReplaceType() {
		// Import type "2" is the overwrite mode, compared as a string against the radio value.
		return "2".equals(getValue(ADJIMPORTTYPE));
	}

	@Override
	protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
		long modelId = (Long) getFormCustomParam("modelId");
		long bizModelId = (Long) this.getFormCustomParam("bizModelId");
		this.writeLog(OperationTypeEnum.IMPORT, OperationMsgUtil.getImportSucWithNumber(
				EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNumber()));
		if (valid != null && StringUtils.isNotBlank(valid.getErrMsg())) {
			if (valid.isOk()) {
				this.getView().getParentView().showTipNotification(valid.getErrMsg());
			} else {
				this.getView().getParentView().showErrorNotification(valid.getErrMsg());
			}
		} else {
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "EmrAdjDataImportPlugin_1",
					"epm-emr-formplugin", new Object[] {}));
		}

		// 导入成功，后续操作
		this.getView().returnDataToParent("import");
		this.getView().close();
	}

	/**
	 * 补录方案
	 */
	private Long getSchemeId() {
		// Converts the scheme dropdown's string id to a Long; checkBeforeClick treats a null-like
		// result as no scheme selected.
		return IDUtils.toLong(this.getModel().getValue("scheme"));
	}

}
