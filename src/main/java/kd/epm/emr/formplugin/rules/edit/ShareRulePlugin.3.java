package kd.epm.emr.formplugin.rules.edit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

	@Override
	public void click(EventObject evt) {
		// One modal parameter object is prepared for every branch and always carries the current
		// modelid. openSpecialMethodPage builds its own and does not pass modelid.
		super.click(evt);
		String controlKey = ((Control) evt.getSource()).getKey();
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("modelid", getModelId());

		switch (controlKey) {
			case "executecond": {
				openExecuteCondPage(fsp);
				break;
			}
			case "btncopy": {
				// Copying is refused while isModify() reports pending edits, and the user is asked
				// to save first.
				if (isModify()) {
					getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
							"ShareRulePlugin_25", "epm-emr-formplugin", new Object[0]));
					return;
				}
				DynamicObjectCollection cardEntity = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("entryentity");
				DynamicObject newCardEntity = cardEntity.addNew();

				ShareRulePageVo shareRulePageVo = getShareRulePageVo();
				// 清除逻辑ID、编码和名称
				shareRulePageVo.setLogicId(null);
				shareRulePageVo.setLogicNumber(null);
				shareRulePageVo.setLogicName(null);
				newCardEntity.set("cardcontentjson", JSONUtils.toString(shareRulePageVo));
				newCardEntity.set("cardorigin_logicimport",
						shareRulePageVo.getShareRuleOriginPageVo().getLogicImportValue());

				// The grid is refreshed before selecting, so the row appended by addNew exists
				// there. With 3 rows afterwards, index 2 is selected.
				this.getView().updateView("entryentity");

				// 选中新行
				EntryGrid entryGrid = this.getControl("entryentity");
				entryGrid.selectRows(this.getModel().getEntryEntity("entryentity").size() - 1);
				break;
			}
			case "origin_field":
			case "origin_reverstorage":
			case "origin_dimfield":
			case "origin_refmodel":
			case "factor_reforigindim": {
				Long originModelId = getF7ControlId("origin_model");
				// Every picker in this group works on the source model, so nothing opens until one
				// is chosen.
				if (IDUtils.isNull(originModelId)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择“源-数据模型”。", "ShareRulePlugin_11",
											"epm-emr-formplugin", new Object[0]));
					return;
				}

				// Domain dimension attribute fields of the source model are excluded from the
				// reversal storage and range pickers.
				Set<Long> domainFieldIds = getDomainFieldIds(
						EmrModelCacheHelper.get(this.getModelId()).getBizModelById(originModelId));

				switch (controlKey) {
					case "origin_field": {// 源度量字段
						showFormSelectFields(originModelId,
								(String) this.getModelValue(getHiddenControlKey("origin_field")),
								ResManager.loadKDString("源度量字段", "ShareRulePlugin_12",
										"epm-emr-formplugin", new Object[0]),
								new CloseCallBack(this, "callback_originfield_select"));
						break;
					}
					case "origin_reverstorage": { // 源冲销存储设置
						fsp.setFormId("emr_rule_factors_select");
						fsp.setCustomParam("primaryKey", "ScopedF7");
						fsp.setCustomParam("bizmodelid", originModelId);
						fsp.setCustomParam("isFieldFillIn", true);
						fsp.setCustomParam("isLockRange", "true");
						fsp.setCustomParam("nullable", "true");
						fsp.setCustomParam("isOpenF7", "true");
						fsp.setCustomParam("dimMultiSelect", false);

						String originReverStorage = (String) this.getModel()
								.getValue(getHiddenControlKey("origin_reverstorage"));
						// Existing scopes are passed only when the stored JSON parses to a
						// non-empty list. Otherwise the page opens without preset scopes.
						if (StringUtils.isNotEmpty(originReverStorage)) {
							List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(originReverStorage,
									RuleScopeDim.class);
							if (CollectionUtils.isNotEmpty(ruleScopeDimList)) {
								fsp.setCustomParam("scopes", JSONUtils.toString(ruleScopeDimList));
							}
						}

						// The exclusion list is the already chosen source metric fields plus the
						// domain fields. It is a list, so an id present in both appears twice.
						List<Long> reverExpressIds = new ArrayList<>(16);

						// 排除已选的源度量字段
						List<Long> fieldIdList = JSONUtils.parseArray(
								(String) this.getModel().getValue(getHiddenControlKey("origin_field")), Long.class);
						if (CollectionUtils.isNotEmpty(fieldIdList))
							reverExpressIds.addAll(fieldIdList);
						// 排除域维度属性字段
						if (CollectionUtils.isNotEmpty(domainFieldIds))
							reverExpressIds.addAll(domainFieldIds);
						fsp.setCustomParam("expressIds", reverExpressIds);

						fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_reverstorage_select"));
						fsp.setCaption(
								ResManager.loadKDString("源冲销存储设置", "ShareRulePlugin_13", "epm-emr-formplugin", new Object[0]));
						this.getView().showForm(fsp);
						break;
					}
					case "origin_dimfield":
					case "factor_reforigindim": {
						String entityName;
						String dimFieldIdKey;
						String callbackKey;
						String caption;
						String fieldKey = "";
						// Both controls open the same picker but differ in entry, id column,
						// callback and caption. fieldKey is set only for the source range branch.
						if ("origin_dimfield".equals(controlKey)) {// 源-数据范围设置-维度/字段
							entityName = "origin_rangeentity";

							dimFieldIdKey = "origin_dimfieldid";
							fieldKey = "origin_field";
							callbackKey = "callback_origin_dimfield";
							caption = ResManager.loadKDString("数据范围设置维度/字段", "ShareRulePlugin_14",
									"epm-emr-formplugin", new Object[0]);
						} else { // 因子关联源模型维度
							entityName = "factor_dimfieldentity";
							dimFieldIdKey = this.getHiddenControlKey("factor_reforigindim");
							callbackKey = "callback_factor_reforigindim";
							caption = ResManager.loadKDString("因子关联源模型维度", "ShareRulePlugin_15",
									"epm-emr-formplugin", new Object[0]);
						}

						Integer originDimFieldSelectRow = this.getSelectRowIndex(entityName);
						Long beanId = LongUtil.toLong(
								this.getModel().getValue(dimFieldIdKey, originDimFieldSelectRow.intValue()));
						// An empty selection is passed when the clicked row has no id yet.
						List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
								: Collections.singletonList(beanId);
						Set<Long> expressIds = new HashSet<>(16);
						if ("origin_dimfield".equals(controlKey)) {// 源-数据范围设置-维度/字段
							String originFieldIdStr = (String) this.getModel()
									.getValue(getHiddenControlKey(fieldKey));
							List<Long> originFieldIdList = JSONUtils.parseArray(originFieldIdStr, Long.class);

							// 排除本行，获取其他行所有已选对象
							expressIds.addAll(getRangeEntitySelectIds(entityName));

							if (CollectionUtils.isNotEmpty(originFieldIdList)) {
								expressIds.addAll(originFieldIdList);
							}
							if (CollectionUtils.isNotEmpty(domainFieldIds)) {
								expressIds.addAll(domainFieldIds);
							}

						} else { // factor_reforigindim 因子关联源模型维度
							// 拿到因子的维度,来判断源模型要过滤的维度或度量的范围
							Long factorScopeBizModelId = getFactorScopeBizModelId();
							if (IDUtils.isNotNull(factorScopeBizModelId)) {
								BizModelBean factorBizModelBean = EmrModelCacheHelper.get(this.getModelId())
										.getBizModelById(factorScopeBizModelId);
								IBizModelDim bizModelDim = factorBizModelBean.getBizModelDim(
										LongUtil.toLong(this.getModel().getValue("factor_dimfieldid")).longValue());
								// If the factor row's dimension/field is not found in the factor
								// scope model, the picker is not opened and no message is shown.
								if (bizModelDim == null)
									return;

								// A dimension factor leaves only source entries of that same
								// dimension selectable. For example, if the source dims are
								// {1,2,3} and only 2 shares the factor's dimension, then {1,3} are
								// excluded. A field factor instead excludes every metric of the
								// source model.
								boolean isDim = IDUtils.isNotNull(bizModelDim.getDimensionId());
								BizModelBean originBizModelBean = EmrModelCacheHelper.get(this.getModelId())
										.getBizModelById(originModelId);
								if (isDim) {
									Set<Long> originBizModelDimIds = originBizModelBean.getBizModelDimCollection()
											.stream().map(IBaseBizModelDim::getId).collect(Collectors.toSet());

									Set<Long> originBizModelDimIdsByDimId = originBizModelBean
											.getBizModelDimCollection(bizModelDim.getDimensionId().longValue()).stream()
											.map(IBaseBizModelDim::getId).collect(Collectors.toSet());
									originBizModelDimIds.removeAll(originBizModelDimIdsByDimId);

									// This replaces the set rather than adding to it, which is
									// harmless because nothing was added to it earlier in this
									// branch.
									expressIds = originBizModelDimIds;
								} else {
									expressIds = originBizModelBean.getBizModelDimCollection().stream()
											.filter(IBaseBizModelDim::isMetric).map(IBaseBizModelDim::getId)
											.collect(Collectors.toSet());
								}

								DynamicObjectCollection entryEntity = this.getModel()
										.getEntryEntity("factor_dimfieldentity");
								if (CollectionUtils.isNotEmpty(entryEntity)) {
									// This adds the current value of every factor row, including
									// the clicked one. That row's own value is taken back out
									// before the page opens.
									expressIds.addAll(entryEntity.stream()
											.map(b -> LongUtil
													.toLong(b.getString(getHiddenControlKey("factor_reforigindim"))))
											.collect(Collectors.toList()));
								}
							}
						}

						// The row's own current selection must stay pickable, so it is removed
						// from the exclusions while selectId preselects it.
						expressIds.remove(beanId);
						openDimFieldSelectPage(fsp, caption, originModelId, selectId, expressIds, callbackKey);
						break;
					}
				}
				break;
			}
			case "origin_range": {
				Integer originRangeSelectRowIndex = this.getSelectRowIndex("origin_rangeentity");
				String originDimField = (String) this.getModel().getValue("origin_dimfield",
						originRangeSelectRowIndex.intValue());
				if (StringUtils.isBlank(originDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择源-数据范围设置第%s行的“维度/字段”。", "ShareRulePlugin_17",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(originRangeSelectRowIndex.intValue() + 1) }));
					return;
				}
				Long originDimensionId = LongUtil.toLong(
						this.getModel().getValue("origin_dimensionid", originRangeSelectRowIndex.intValue()));
				// A row without a dimension id holds a field, so a field picker opens. Otherwise
				// the member F7 opens.
				if (IDUtils.isNull(originDimensionId)) {
					openFieldSelect(getF7ControlId("origin_model"), "origin_rangeentity",
							originRangeSelectRowIndex, false);
					break;
				}
				openF7(getF7ControlId("origin_model"), "origin_rangeentity", originRangeSelectRowIndex, false);
				break;
			}
			case "origin_refcondition": {
				Long originRefRangeModelId = getF7ControlId("origin_refmodel");
				if (IDUtils.isNull(originRefRangeModelId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择”关联数据模型“。",
							"ShareRulePlugin_18", "epm-emr-formplugin", new Object[0]));
					return;
				}
				openRefConditionPage(fsp, getF7ControlId("origin_model"), originRefRangeModelId);
				break;
			}
			case "origin_logicimport": {
				Integer cardSelectRowIndex = this.getSelectRowIndex("entryentity");
				// Index 0 is the first logic card, which cannot have import logic, so only later
				// cards open the page.
				if (cardSelectRowIndex.intValue() == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("第一条逻辑不可设置。", "ShareRulePlugin_16", "epm-emr-formplugin", new Object[0]));
					return;
				}
				openShareRuleLogicPage(cardSelectRowIndex.intValue());
				break;

			}
			case "special_method": {
				openSpecialMethodPage();
				break;
			}
			case "factor_dimfield": { // 因子维度/字段
				if (isNeedSelectFactor()) {
					return;
				}
				Long targetModelId2 = getF7ControlId("target_model");
				if (IDUtils.isNull(targetModelId2)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择“目标-数据模型”。",
									"ShareRulePlugin_19", "epm-emr-formplugin", new Object[0]));
					return;
				}
				Integer factorDimFieldSelectRow = this.getSelectRowIndex("factor_dimfieldentity");
				Long beanId = LongUtil
						.toLong(this.getModel().getValue("factor_dimfieldid", factorDimFieldSelectRow.intValue()));
				List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
						: Collections.singletonList(beanId);
				// 排除本行，获取其他行所有已选对象
				Set<Long> expressIds = getRangeEntitySelectIds("factor_dimfieldentity");
				// 排除目标模型的度量字段
				expressIds.addAll(EmrRuleHelper.getBizModelMetricIds(this.getModelId(), targetModelId2));
				expressIds.remove(beanId);

				openDimFieldSelectPage(fsp,
						ResManager.loadKDString("因子维度/字段", "ShareRulePlugin_20", "epm-emr-formplugin",
								new Object[0]),
						targetModelId2, selectId, expressIds, "callback_factor_dimfield");
				break;
			}
			case "factor_condrange": { // 因子条件范围
				Integer factorDimFieldSelectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
				String factorDimField = (String) this.getModel().getValue("factor_dimfield",
						factorDimFieldSelectRowIndex.intValue());
				if (StringUtils.isBlank(factorDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择因子-因子维度/字段第%s行的“维度/字段”。", "ShareRulePlugin_21",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(factorDimFieldSelectRowIndex.intValue() + 1) }));
					return;
				}
				Long factorDimensionId = LongUtil.toLong(
						this.getModel().getValue("factor_dimensionid", factorDimFieldSelectRowIndex.intValue()));
				if (IDUtils.isNull(factorDimensionId)) {
					// The condition range is picked from the factor scope model, not the target
					// model.
					openFieldSelect(getFactorScopeBizModelId(), "factor_dimfieldentity",
							factorDimFieldSelectRowIndex, false);
					break;
				}
				openF7(getFactorScopeBizModelId(), "factor_dimfieldentity",
						factorDimFieldSelectRowIndex, false);
				break;
			}
			case "target_field":
			case "target_dimfield": {
				Long targetModelId = getF7ControlId("target_model");
				if (IDUtils.isNull(targetModelId)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择“目标-数据模型”。",
									"ShareRulePlugin_19", "epm-emr-formplugin", new Object[0]));
					return;
				}

				if ("target_field".equals(controlKey)) {// 目标度量字段
					showFormSelectFields(targetModelId,
							(String) this.getModelValue(getHiddenControlKey("target_field")),
							ResManager.loadKDString("目标度量字段", "ShareRulePlugin_22", "epm-emr-formplugin",
									new Object[0]),
							new CloseCallBack(this, "callback_targetfield_select"));

				} else { // target_dimfield

					Integer targetDimFieldSelectRow = this.getSelectRowIndex("target_storageentity");
					Long beanId = LongUtil
							.toLong(this.getModel().getValue("target_dimfieldid", targetDimFieldSelectRow.intValue()));
					List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
							: Collections.singletonList(beanId);
					String targetFieldStr = (String) this.getModel().getValue(getHiddenControlKey("target_field"));
					List<Long> targetFieldIds = JSONUtils.parseArray(targetFieldStr, Long.class);

					// 排除本行，获取其他行所有已选对象
					Set<Long> expressIds = getRangeEntitySelectIds("target_storageentity");

					// Target metric fields already chosen cannot also be used as storage
					// dimensions/fields.
					if (CollectionUtils.isNotEmpty(targetFieldIds))
						expressIds.addAll(targetFieldIds);
					expressIds.remove(beanId);

					openDimFieldSelectPage(fsp, ResManager.loadKDString("目标存储设置维度/字段",
							"ShareRulePlugin_23", "epm-emr-formplugin", new Object[0]),
							targetModelId, selectId, expressIds, "callback_target_dimfield");
				}
				break;
			}
			case "target_membervalue": {
				Integer targetStorageSelectRowIndex = this.getSelectRowIndex("target_storageentity");
				String targetDimField = (String) this.getModel().getValue("target_dimfield",
						targetStorageSelectRowIndex.intValue());
				if (StringUtils.isBlank(targetDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择目标-结果存储设置第%s行的“维度/字段”。", "ShareRulePlugin_24",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(targetStorageSelectRowIndex.intValue() + 1) }));
					return;
				}
				openTargetValuePage(fsp, targetStorageSelectRowIndex);
				break;
			}
			case "target_nohitsource": {
				Integer noHitSelectRowIndex = this.getSelectRowIndex("target_storageentity");
				// No-hit storage reads the same target_dimfield column of target_storageentity as
				// the member value branch.
				String noHitTargetDimField = (String) this.getModel().getValue("target_dimfield", noHitSelectRowIndex.intValue());
				if (StringUtils.isBlank(noHitTargetDimField)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择未命中存储设置第%s行的“维度/字段”。", "ShareRulePlugin_26", "epm-emr-formplugin",
									new Object[] { Integer.valueOf(noHitSelectRowIndex.intValue() + 1) }));
					return;
				}
				openNoHitTargetValuePage(fsp, noHitSelectRowIndex);
				break;
			}
		}
	}

	private void openSpecialMethodPage() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("emr_specialsharefactorval");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		// The current negative and all-zero handling values are passed so the page opens with the
		// saved choices.
		fsp.setCustomParam("negative", this.getModel().getValue("factorvalnegative"));
		fsp.setCustomParam("allZero", this.getModel().getValue("factorvalallzero"));
		fsp.setCloseCallBack(new CloseCallBack(this, "callback_specialfactormethod_select"));
		fsp.setCaption(ResManager.loadKDString("特殊分摊因子值处理方式", "ShareRulePlugin_27", "epm-emr-formplugin", new Object[0]));
		this.getView().showForm(fsp);
	}

}
