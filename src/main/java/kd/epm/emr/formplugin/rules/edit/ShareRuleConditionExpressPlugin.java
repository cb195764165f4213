/*
 * Backs a modal form for editing a share rule's condition expressions, one grid row per
 * expression. Each row holds a source-condition scope, an optional factor-condition scope, and a
 * target that is either a dimension member or free field text. Each of these cells also has a
 * hidden "_value" field that stores its raw JSON. On creation, the form reads model ids and
 * existing rows from the caller's custom parameters. Clicking a cell opens either the scope
 * selector or a member F7, and the close callback writes the selection back into the selected row.
 * OK validates the rows, serializes them to JSON, hands the JSON to the parent and closes the
 * form.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class ShareRuleConditionExpressPlugin extends AbstractEmrBaseListPlugin {

	// 条件表达式（分录）
	private static final String ENTRYENTITY = "entryentity";

	// 按钮：确定
	private static final String BTN_OK = "btnok";

	// 数据范围（源条件/因子条件）
	private static final String EMR_RULE_FACTORS_SELECT = "emr_rule_factors_select";

	//源条件
	private static final String ORIGIN_CONDITION = "origin_condition";

	//因子条件
	private static final String FACTOR_CONDITION = "factor_condition";

	//目标维度成员
	private static final String TARGET_MEMBER = "target_member";

	// 目标字段值
	private static final String TARGET_FIELDTEXT = "target_fieldtext";

	//因子模型
	private static final String FACTOR_MODEL = "factor_model";

	// 数据范围-数据圈
	public static String SCOPEDF7 = "ScopedF7";

	// 回调-源条件维度范围选择
	private static final String CALLBACK_ORIGINSCOPE_SELECT = "callback_originscope_select";

	// 回调-因子条件维度范围选择
	private static final String CALLBACK_FACTORSCOPE_SELECT = "callback_factorscope_select";

	//回调-目标维度成员	多选
	private static final String CALLBACK_TARGET_MEMBER_SELECT = "callback_target_member_select";

	// 操作-新增行
	private static final String NEWENTRY_OPERATE = "newentry";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// Only the OK button and the three grid cells are registered, so these are the only
		// control keys that click() acts on.
		addClickListeners(new String[]{BTN_OK, ORIGIN_CONDITION, FACTOR_CONDITION, TARGET_MEMBER});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The target and origin model ids are required: if either is missing, an error is shown
		// and the rest of the setup is skipped, including loading the existing rows.
		Long modelId = (Long)formShowParameter.getCustomParam("modelid");
		this.getModel().setValue("model", modelId);

		Long targetBizModelId = (Long)formShowParameter.getCustomParam("target_model");
		if (IDUtils.isNull(targetBizModelId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("目标数据模型不能为空。", "ShareRuleConditionExpressPlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		}
		Long originBizModelId = (Long)formShowParameter.getCustomParam("origin_model");
		if (IDUtils.isNull(originBizModelId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("源数据模型不能为空。", "ShareRuleConditionExpressPlugin_2", "epm-emr-formplugin", new Object[0]));
			return;
		}
		// The factor model and the target field go through LongUtil.toLong, so they may be absent;
		// a missing factor model hides the factor-condition column at the end of this method.
		Long factorBizModelId = LongUtil.toLong(formShowParameter.getCustomParam("factor_model"));

		Long targetDimfieldId = LongUtil.toLong(formShowParameter.getCustomParam("target_dimfieldid"));

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean targetBizModel = epbsModelCache.getBizModelById(targetBizModelId);
		// bizModelDim is null when the target field is not found in the cached target model; the
		// target label, data type and column visibility are then left unset.
		IBizModelDim bizModelDim = targetBizModel.getBizModelDim(targetDimfieldId);
		getModel().setValue("target_model", targetBizModelId);
		getModel().setValue("origin_model", originBizModelId);
		getModel().setValue("factor_model", factorBizModelId);
		getModel().setValue("target_dimfieldid", targetDimfieldId);

		// 显示目标成员
		if (bizModelDim != null) {
			getModel().setValue("target_dimfield", bizModelDim.getNameString());
			// For a model that is multi and not ext, the target data type is forced to string
			// whatever the dimension's own type is.
			if (targetBizModel.isMultiAndNotExtModel()) {
				getModel().setValue("target_datatype", BizModelErDataTypeEnum.STRING.getCode());
			}
			else {
				getModel().setValue("target_datatype", bizModelDim.getDataType().getCode());
			}
			getModel().setValue("target_dimensionid", bizModelDim.getDimensionId());

			// A target backed by a dimension shows the member picker and hides the text column,
			// and the reverse for a plain field; lockEntryEntity applies the same rule row by row.
			boolean isDim = IDUtils.isNotNull(bizModelDim.getDimensionId());
			this.getView().setVisible(isDim, TARGET_MEMBER);
			this.getView().setVisible(!isDim, TARGET_FIELDTEXT);
		}
		// 条件表达式赋值
		String datas = (String)formShowParameter.getCustomParam("datas");
		if (StringUtils.isNotEmpty(datas)) {
			// The caller passes any existing expressions as a JSON array of page VOs, and each
			// element becomes one grid row.
			List<ShareRuleTargetCondtionExpressPageVo> pageVoList = JSONUtils.parseArray(datas, ShareRuleTargetCondtionExpressPageVo.class);
			if (CollectionUtils.isNotEmpty(pageVoList)) {
				initData(pageVoList);
			}
		}

		// 不设置因子模型时，不设置因子条件数据圈
		if (IDUtils.isNull(factorBizModelId)) {
			this.getView().setVisible(false, FACTOR_CONDITION);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		if (ArrayUtils.isNotEmpty(e.getChangeSet())) {
			switch (name) {
				case ORIGIN_CONDITION:
				case FACTOR_CONDITION:
					// Clearing the display text of a condition cell also clears its hidden JSON
					// field, so exitAndReturn cannot serialize a scope the user has removed.
					String newValue = (String)e.getChangeSet()[0].getNewValue();
					if (StringUtils.isEmpty(newValue)) {
						this.getModel().setValue(getHiddenControlKey(name), null);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * @description: 初始化entryentity
	 * @param : pageVoList
	 * @return: void
	 */
	private void initData(List<ShareRuleTargetCondtionExpressPageVo> pageVoList) {

		// All rows are created up front by batchCreateNewEntryRow, so rowIndex simply walks them:
		// the element at list index i fills grid row i.
		int rowIndex = 0;

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		Long targetBizModelId = LongUtil.toLong(formShowParameter.getCustomParam("target_model"));

		Long originBizModelId = LongUtil.toLong(formShowParameter.getCustomParam("origin_model"));

		Long factorScopeBizModelId = LongUtil.toLong(formShowParameter.getCustomParam("factor_model"));

		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, pageVoList.size());

		for (ShareRuleTargetCondtionExpressPageVo pageVo : pageVoList) {
			// The display cell gets readable scope names, while the hidden field keeps the JSON
			// that is passed back to the selector and parsed again on OK.
			List<RuleScopeDim> originConditionValue = pageVo.getOriginConditionValue();
			// 源条件
			this.setControlValue(ORIGIN_CONDITION, EmrRuleHelper.getScopeDimsShowName(getModelId(), originBizModelId, originConditionValue, false),
					JSONUtils.toString(originConditionValue), rowIndex);

			// 因子条件
			List<RuleScopeDim> factorConditionValue = pageVo.getFactorConditionValue();
			this.setControlValue(FACTOR_CONDITION,
					EmrRuleHelper.getScopeDimsShowName(getModelId(), factorScopeBizModelId, factorConditionValue, false),
					JSONUtils.toString(factorConditionValue), rowIndex);

			// 目标维度成员(单据类型时，值为成员)
			RuleScopeDim targetMemberValue = pageVo.getTargetMemberValue();
			this.setControlValue(TARGET_MEMBER,
					EmrRuleHelper.getScopeDimShowName(getModelId(), targetBizModelId, targetMemberValue, true),
					JSONUtils.toString(targetMemberValue), rowIndex);

			// The target text is written for every row, even when the target is a dimension and
			// that column is hidden.
			this.getModel().setValue(TARGET_FIELDTEXT, pageVo.getTargetFieldText(), rowIndex);
			rowIndex++;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String controlKey = ((Control)evt.getSource()).getKey();

		// The modal parameters are built before the switch but are only shown by the condition
		// branch; the member branch opens its own F7 through ShareRuleHelper.
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("modelid", getModelId());

		// 选择源条件/因子条件
		switch (controlKey) {
			case ORIGIN_CONDITION:
			case FACTOR_CONDITION: {

				// The selected row is resolved first; if no row is selected this throws a
				// KDBizException and no form opens.
				Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);

				// 数据模型
				Long bizModelId;
				String scopeKey;
				// 回调方法
				String callbackKey;
				String caption;
				if (ORIGIN_CONDITION.equals(controlKey)) {
					// getF7ControlId reads the "_id" field, for example origin_model_id.
					bizModelId = getF7ControlId("origin_model");
					scopeKey = ORIGIN_CONDITION;
					callbackKey = CALLBACK_ORIGINSCOPE_SELECT;
					caption = ResManager.loadKDString("源条件数据范围", "ShareRuleConditionExpressPlugin_4", "epm-emr-formplugin", new Object[0]);
				}
				else {
					bizModelId = getF7ControlId("factor_model");
					if (IDUtils.isNull(bizModelId)) {
						this.getView().showErrorNotification(ResManager.loadKDString("请填写分摊规则因子内容。", "ShareRuleConditionExpressPlugin_3", "epm-emr-formplugin", new Object[0]));
						return;
					}
					scopeKey = FACTOR_CONDITION;
					callbackKey = CALLBACK_FACTORSCOPE_SELECT;
					caption = ResManager.loadKDString("因子条件数据范围", "ShareRuleConditionExpressPlugin_5", "epm-emr-formplugin", new Object[0]);
					// 回传已选表达式的有选择范围的成员，用于激活相应成员
					Long factorId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("factorId"));
					if (IDUtils.isNotNull(factorId)) {
						DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity",
								"id,emr_sharefactor_dimfield.beanid", new QFilter("id", "=", factorId).toArray());
						if (shareFactor != null) {
							DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
							Set<Long> dimFieldIds = dimFields
									.stream()
									.map(d -> d.getLong("beanid"))
									.collect(Collectors.toSet());
							BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);

							Set<Long> expressIds = bizModelBean.getBizModelDimCollection().stream()
									.map(IBaseBizModelDim::getId)
									.filter(id -> !dimFieldIds.contains(id))
									.collect(Collectors.toSet());

							if (CollectionUtils.isNotEmpty(expressIds)) {
								fsp.setCustomParam("expressIds", expressIds);
							}
						}
					}
				}

				// Only the source branch can reach this check with a null model, because the
				// factor branch has already returned.
				if (IDUtils.isNull(bizModelId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。", "ShareRuleConditionExpressPlugin_6", "epm-emr-formplugin", new Object[0]));
					return;
				}

				fsp.setFormId(EMR_RULE_FACTORS_SELECT);
				fsp.setCustomParam("primaryKey", SCOPEDF7);
				fsp.setCustomParam("bizmodelid", LongUtil.toLong(bizModelId));
				fsp.setCustomParam("isShareConfig", true);
				// The row's current hidden JSON is passed as "scopes" so the selector opens with
				// the existing selection.
				fsp.setCustomParam("scopes", this.getModel().getValue(getHiddenControlKey(scopeKey), selectRowIndex));
				fsp.setCustomParam("isLockExclude", "false");

				fsp.setCloseCallBack(new CloseCallBack(this, callbackKey));
				fsp.setCaption(caption);
				this.getView().showForm(fsp);
				break;
			}
			case TARGET_MEMBER:
				this.openF7(getF7ControlId("target_model"));
				break;
			case BTN_OK:
				exitAndReturn();
				break;
			default:
				break;
		}
	}

	/**
	 * @Description: 校验数据合理性, 然后序列化并返回父界面
	 */
	private void exitAndReturn() {
		// isDim uses the target_dimensionid stored during afterCreateNewData, the same test that
		// chose which column is visible.
		Long dimensionId = LongUtil.toLong(getModel().getValue("target_dimensionid"));
		boolean isDim = false;
		// 目标为维度，返回成员值
		if (IDUtils.isNotNull(dimensionId)) {
			isDim = true;
		}
		// 没有因子规则模式下，源条件不能为空；否则，源条件和因子条件不能都为空
		Long factorBizModelId = LongUtil.toLong(this.getF7ControlId(FACTOR_MODEL));
		// With no factor model, every row needs a source condition; otherwise a row passes if
		// either condition is filled. Example: with a factor model, an empty source plus a filled
		// factor is accepted.
		boolean isNoHitMode = IDUtils.isNull(factorBizModelId);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		if (CollectionUtils.isEmpty(entryEntity)) {
			this.getView().showTipNotification(ResManager.loadKDString("条件表达式不能为空。", "ShareRuleConditionExpressPlugin_7", "epm-emr-formplugin", new Object[0]));
			return;
		}
		int rowIndex = 0;
		List<ShareRuleTargetCondtionExpressPageVo> pageVoList = new ArrayList<>(entryEntity.size());
		// Validation stops at the first bad row and reports it 1-based (rowIndex 0 shows as row
		// 1); nothing is returned to the parent in that case.
		for (DynamicObject dynamicObject : entryEntity) {
			String originCondition = dynamicObject.getString(ORIGIN_CONDITION);
			String factorCondition = dynamicObject.getString(FACTOR_CONDITION);

			if (isNoHitMode) {
				if (StringUtils.isBlank(originCondition)) {
					this.getView().showTipNotification(ResManager.loadKDString("条件表达式第%s行的源条件不能为空。", "ShareRuleConditionExpressPlugin_12", "epm-emr-formplugin", rowIndex + 1));
					return;
				}
			}
			else {
				if (StringUtils.isBlank(originCondition) && StringUtils.isBlank(factorCondition)) {
					this.getView().showTipNotification(ResManager.loadKDString("条件表达式第%s行的源条件和因子条件不能都为空。", "ShareRuleConditionExpressPlugin_8", "epm-emr-formplugin", rowIndex + 1));
					return;
				}
			}

			if (isDim) {
				String targetMember = dynamicObject.getString(TARGET_MEMBER);
				if (StringUtils.isBlank(targetMember)) {
					this.getView().showTipNotification(ResManager.loadKDString("条件表达式第%s行的目标维度成员不能为空。", "ShareRuleConditionExpressPlugin_9", "epm-emr-formplugin", rowIndex + 1));
					return;
				}
			}
			else {
				String targetFieldText = dynamicObject.getString(TARGET_FIELDTEXT);
				if (StringUtils.isBlank(targetFieldText)) {
					this.getView().showTipNotification(ResManager.loadKDString("条件表达式第%s行的字段值不能为空。", "ShareRuleConditionExpressPlugin_10", "epm-emr-formplugin", rowIndex + 1));
					return;
				}
			}

			ShareRuleTargetCondtionExpressPageVo pageVo = new ShareRuleTargetCondtionExpressPageVo();

			// 源数据范围
			String originConditionValue = dynamicObject.getString(getHiddenControlKey(ORIGIN_CONDITION));
			// A hidden JSON field that parses to null is replaced by an empty list, so both
			// condition lists in each returned VO are non-null.
			List<RuleScopeDim> originConditionScopeDimList = JSONUtils.parseArray(originConditionValue, RuleScopeDim.class);
			pageVo.setOriginConditionValue(originConditionScopeDimList == null ? new ArrayList<>(16) : originConditionScopeDimList);

			// 因子数据范围
			String factorConditionValue = dynamicObject.getString(getHiddenControlKey(FACTOR_CONDITION));
			List<RuleScopeDim> factorConditionScopeDimList = JSONUtils.parseArray(factorConditionValue, RuleScopeDim.class);
			pageVo.setFactorConditionValue(factorConditionScopeDimList == null ? new ArrayList<>(16) : factorConditionScopeDimList);

			// 目标成员
			pageVo.setTargetMemberValue(JSONUtils.parse(dynamicObject.getString(getHiddenControlKey(TARGET_MEMBER)), RuleScopeDim.class));

			// 字段值
			pageVo.setTargetFieldText(dynamicObject.getString(TARGET_FIELDTEXT));
			pageVoList.add(pageVo);
			rowIndex++;
		}

		// The same JSON is both set as return data and pushed to the parent before the form
		// closes.
		String contentJson = JSONUtils.toString(pageVoList);
		this.getView().setReturnData(contentJson);
		this.getView().returnDataToParent(contentJson);
		this.getView().close();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionKey = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Null return data means the child form closed without a selection, so the row is left
		// unchanged.
		if (returnData == null) {
			return;
		}
		switch (actionKey) {
			case CALLBACK_ORIGINSCOPE_SELECT:
			case CALLBACK_FACTORSCOPE_SELECT: {

				String scopeKey;
				Long bizModelId;

				if (CALLBACK_ORIGINSCOPE_SELECT.equals(actionKey)) {
					scopeKey = ORIGIN_CONDITION;
					bizModelId = getF7ControlId("origin_model");
				}
				else {
					scopeKey = FACTOR_CONDITION;
					bizModelId = getF7ControlId("factor_model");
				}
				// The selector returns a JSONObject whose "collection" entry holds the chosen
				// scope rows; these are converted to RuleScopeDim and written to whichever row is
				// selected when the callback fires.
				DynamicObjectCollection collection = (DynamicObjectCollection)((JSONObject)returnData).get("collection");
				List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
				long modelId = getModelId();
				String showName = EmrRuleHelper.getScopeDimsShowName(modelId, bizModelId, scopes, false, false);
				this.setControlValue(scopeKey, showName, JSONUtils.toString(scopes), getSelectRowIndex(ENTRYENTITY));
				break;
			}
			case CALLBACK_TARGET_MEMBER_SELECT:
				this.setMembers(returnData);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);

		switch (event.getOperateKey()) {
			case NEWENTRY_OPERATE:
				// A newly added row gets its member/text cells enabled according to the target
				// type, just like the rows created at load.
				lockEntryEntity(getSelectRowIndex(ENTRYENTITY));
				break;
			default:
				break;
		}
	}

	/**
	 * @description: 获取当前选中行
	 * @param : entryKey
	 * @return: java.lang.Integer
	 */
	private Integer getSelectRowIndex(String entryKey) {
		EntryGrid paramGrid = (EntryGrid)this.getControl(entryKey);
		int[] selectRows = paramGrid.getSelectRows();
		if (selectRows != null && selectRows.length >= 1) {
			// With several rows selected, only the first is used; with none, the exception aborts
			// the calling event.
			return selectRows[0];
		}
		else {
			throw new KDBizException(ResManager.loadKDString("请选择需要操作的数据行。", "ShareRuleConditionExpressPlugin_11", "epm-emr-formplugin", new Object[0]));
		}
	}

	/**
	 * @description: 获取控件隐藏字段key
	 * @param : controlKey
	 * @return: java.lang.String
	 */
	private static String getHiddenControlKey(String controlKey) {
		// Maps a visible cell to its hidden JSON field, for example "origin_condition" to
		// "origin_condition_value".
		return controlKey + "_value";
	}

	/**
	 * @description: 获取F7控件值id
	 * @param : controlKey
	 * @return: java.lang.Long
	 */
	private Long getF7ControlId(String controlKey) {
		// Reads the id behind an F7 field by appending "_id", for example "target_model" becomes
		// "target_model_id".
		return LongUtil.toLong(this.getModel().getValue(controlKey + "_id"));
	}

	/**
	 * @description: 设置控件值
	 * @param : controlKey 控件key
	 * @param : value 控件显示值
	 * @param : hiddenValue 控件隐藏值
	 * @param : rowIndex 分录行号（非分录为null）
	 * @return: void
	 */
	private void setControlValue(String controlKey, String value, Object hiddenValue, Integer rowIndex) {
		// A null rowIndex writes header fields, and any other value writes the given grid row; the
		// display and hidden fields are always written together.
		if (rowIndex != null) {
			this.getModel().setValue(controlKey, value, rowIndex);
			this.getModel().setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
		}
		else {
			this.getModel().setValue(controlKey, value);
			this.getModel().setValue(getHiddenControlKey(controlKey), hiddenValue);
		}
	}

	/**
	 * @description: 维度/字段互斥，即只能激活一个
	 * @param : selectRowIndex
	 * @return: void
	 */
	private void lockEntryEntity(Integer selectRowIndex) {
		// 目标为维度时激活成员，否则激活字段值
		Long targetDimensionId = LongUtil.toLong(this.getModel().getValue("target_dimensionid"));
		boolean isDim = IDUtils.isNotNull(targetDimensionId);

		// Enablement is set per row and both cells are refreshed, so exactly one of member and
		// text is editable in that row.
		this.getView().setEnable(isDim, selectRowIndex, TARGET_MEMBER);
		this.getView().setEnable(!isDim, selectRowIndex, TARGET_FIELDTEXT);

		this.getView().updateView(TARGET_MEMBER, selectRowIndex);
		this.getView().updateView(TARGET_FIELDTEXT, selectRowIndex);
	}

	/**
	 * @description: 分摊规则涉及到的维度或字段的成员 F7
	 * @param : bizModelId
	 * @return: void
	 */
	private void openF7(Long bizModelId) {
		String dimFieldIdKey = "target_dimfieldid";
		String memberKey = TARGET_MEMBER;
		String callBackKey = CALLBACK_TARGET_MEMBER_SELECT;

		Long fieldId = LongUtil.toLong(getModel().getValue(dimFieldIdKey));
		// The current member JSON, if any, is parsed and passed to the F7 as its initial
		// selection; blank text passes null.
		String memStr = (String)getModel().getValue(getHiddenControlKey(memberKey));
		RuleScopeDim scopeDim = null;
		if (StringUtils.isNotBlank(memStr)) {
			scopeDim = JSONUtils.parse(memStr, RuleScopeDim.class);
		}
		CloseCallBack callBack = new CloseCallBack(this, callBackKey);
		ShareRuleHelper.openF7(this.getView(), getModelId(), bizModelId, fieldId, scopeDim, callBack, true);
	}

	private void setMembers(Object returnData) {
		Long bizModelId = getF7ControlId("target_model");
		Integer selectRowIndex = getSelectRowIndex(ENTRYENTITY);
		Long fieldId = LongUtil.toLong(this.getModel().getValue("target_dimfieldid", selectRowIndex));

		String memberKey = TARGET_MEMBER;

		if (returnData == null) {
			return;
		}
		// Only a MultiF7Result is handled: p1 becomes the display text and p2 the hidden value,
		// while a null pair clears both fields of the selected row.
		if (returnData instanceof MultiF7Result) {
			Pair<String, String> memberPair = ShareRuleHelper.getMemberPair(getModelId(), bizModelId, fieldId, (MultiF7Result)returnData, true);
			if (memberPair != null) {
				this.setControlValue(memberKey, memberPair.p1, memberPair.p2, selectRowIndex);
			}
			else {
				this.setControlValue(memberKey, null, null, selectRowIndex);
			}
		}
	}
}
