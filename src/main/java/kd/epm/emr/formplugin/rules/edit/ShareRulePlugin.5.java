package kd.epm.emr.formplugin.rules.edit;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Edit-form plugin for share rules. Each field change either keeps a hidden companion value in
 * step, fills defaults, or asks for confirmation before configured content is thrown away. Each
 * confirmation passes the field's old value as its custom parameter under a "change_*" callback
 * key.
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		// cardlogicnumbername is written by this plugin when logicname changes, so it does not
		// mark the form as modified. The same goes for logicnumber.
		if(!"logicnumber".equals(name) && !"cardlogicnumbername".equals(name)){
			this.setModify(true);
		}
		final Object oldValue = e.getChangeSet()[0].getOldValue();
		final Object newValue = e.getChangeSet()[0].getNewValue();
		final IDataModel dataModel = this.getModel();
		switch (name) {
			case "isimportrule": {
				this.showImportRule();
				break;
			}
			case "logicname": {
				if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))) {
					final Integer selectCardEntityRowIndex = this.getSelectRowIndex("entryentity");
					final String logicName = (String) dataModel.getValue("logicname");
					dataModel.setValue("cardlogicnumbername", logicName, (int) selectCardEntityRowIndex);
					break;
				}
				break;
			}
			case "origin_reverstorage":
			case "executecond":
			case "origin_range":
			case "factor_condrange":
			case "origin_refcondition":
			case "factor_reforigindim": {
				// An empty or whitespace-only value counts as cleared. The hidden value from
				// getHiddenControlKey is then cleared as well, so the two cannot drift apart.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					dataModel.setValue(getHiddenControlKey(name), null);
				}
				break;
			}
			case "origin_logicimport": {
				// The flag is read before it is set. Only the call that set it removes it again,
				// so a clear that starts while the flag is already set leaves it for the outer
				// call.
				final boolean isClearParams = Boolean.parseBoolean(this.getPageCache().get("isclear_params"));
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					// the flag keeps the cascading change handlers from reacting while the origin is cleared
					if (!isClearParams) {
						this.getPageCache().put("isclear_params", "true");
					}
					dataModel.setValue(getHiddenControlKey(name), null);
					dataModel.deleteEntryData("origin_rangeentity");
					dataModel.setValue("origin_model", null);
					this.setControlValue("origin_field", null, null, null);
					this.lockOrUnLocKOrigin();
					if (!isClearParams) {
						this.getPageCache().remove("isclear_params");
					}
					break;
				}
				break;
			}
			case "origin_model": {
				// While isclear_params is set, the origin model is being cleared by the
				// origin_logicimport branch. No defaults or confirmations run then.
				if (!Boolean.parseBoolean(this.getPageCache().get("isclear_params"))) {
					final Long targetModelId = this.getF7ControlId("target_model");
					// The target model takes the origin model only while the target is still
					// empty.
					if (IDUtils.isNull(targetModelId) && newValue instanceof DynamicObject) {
						final DynamicObject originModel = (DynamicObject) newValue;
						dataModel.setValue("target_model", originModel.getLong("id"));
					}
					// Replacing an existing origin model always asks for confirmation. The
					// factor-specific message and the isclear_factor flag apply only to a
					// share-factor rule whose factor is amortize with associate-metric input.
					if (oldValue != null) {
						final DynamicObject oldDyn = (DynamicObject) oldValue;
						final String factorShareType = (String) this.getModel().getValue("factor_sharetype");
						if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType)) {
							final DynamicObject factor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
							if (factor != null && ShareFactorTypeEnum.AMORTIZE.getCode().equals(factor.getString("type"))
									&& ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode()
											.equals(factor.getString("amortizeinputtype"))) {
								this.getPageCache().put("isclear_factor", "true");
								this.getView().showConfirm("",
										ResManager.loadKDString(
												"当前分摊因子是根据源数据模型来设置的，若修改源数据模型,因子内容和源内容会被清空。确认修改源数据模型？",
												"ShareRulePlugin_30", "epm-emr-formplugin", new Object[0]),
										null, MessageBoxOptions.OKCancel, null,
										new ConfirmCallBackListener("change_originmodel", this), null,
										oldDyn.getString("id"));
								break;
							}
						}
						this.getView().showConfirm("",
								ResManager.loadKDString("修改源-数据模型会清空所有已设置的源内容，是否确认修改？",
										"ShareRulePlugin_31", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_originmodel", this), null,
								oldDyn.getString("id"));
						break;
					}
					// This runs only on the first choice of an origin model. It reloads the field
					// list, clears the factor's origin-dim references and recomputes the factor
					// locks.
					this.setModelField(this.getF7ControlId("origin_model"), "origin_field", null);
					this.clearFactorRefOriginDim();
					this.lockOrUnLockFactorEntity();
					break;
				}
				break;
			}
			case "origin_field": {
				if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
					// The hidden origin_field holds a JSON array of field ids, and
					// origin_reverstorage holds a JSON array of RuleScopeDim. If any chosen field
					// id meets the storage dims, the user must confirm. A null old value is passed
					// as "".
					final List<Long> fieldIds = JSONUtils.parseArray((String) dataModel.getValue(getHiddenControlKey("origin_field")),
							Long.class);
					final List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(
							(String) this.getModel().getValue(getHiddenControlKey("origin_reverstorage")),
							RuleScopeDim.class);
					final List<Long> intersectIds = ShareRuleHelper.getScopeDimIntersectFiledIds(fieldIds,
							ruleScopeDimList);
					if (CollectionUtils.isNotEmpty(intersectIds)) {
						this.getView().showConfirm("",
								ResManager.loadKDString("源冲销存储设置与度量字段存在交集，修改度量字段会清空源冲销存储设置，是否确认修改？",
										"ShareRulePlugin_32", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_origin_field", this), null,
								(oldValue == null) ? "" : ((String) oldValue));
						break;
					}
					final String targetField = (String) this.getModel().getValue("target_field");
					final Long originModelId = this.getF7ControlId("origin_model");
					final Long targetModelId = this.getF7ControlId("target_model");
					// The origin field is copied to the target only while the target field is
					// blank and both sides use the same model. The hidden value is set before the
					// visible one because the target_field branch reads the hidden value.
					if (StringUtils.isBlank(targetField) && originModelId.equals(targetModelId)) {
						dataModel.setValue(getHiddenControlKey("target_field"),
								(String) dataModel.getValue(getHiddenControlKey("origin_field")));
						dataModel.setValue("target_field", dataModel.getValue("origin_field"));
					}
					this.getPageCache().remove("cache_fieldid");
					break;
				}
				dataModel.setValue(getHiddenControlKey(name), null);
				break;
			}
			case "origin_refmodel": {
				if (oldValue instanceof DynamicObject) {
					final DynamicObject oldDyn = (DynamicObject) oldValue;
					if (StringUtils.isNotEmpty((String) this.getModel().getValue("origin_refcondition"))) {
						this.getView().showConfirm("",
								ResManager.loadKDString("修改关联数据模型会清空关联条件设置，是否确认修改？",
										"ShareRulePlugin_33", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_origin_refmodel", this), null,
								oldDyn.getLong("id") + "");
						break;
					}
					break;
				}
				break;
			}
			case "origin_customnumber": {
				// A ratio of exactly 0 is rejected: the value is reset to null and the method
				// returns. A null or non-BigDecimal value passes through.
				if (newValue instanceof BigDecimal && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("分成分摊比例不能为0。", "ShareRulePlugin_34",
									"epm-emr-formplugin", new Object[0]));
					this.getModel().setValue("origin_customnumber", null);
					return;
				}
				break;
			}
			case "factor_sharefactor": {
				// factor_type mirrors the chosen factor's type and becomes null when the factor is
				// cleared.
				if (newValue instanceof DynamicObject) {
					this.getModel().setValue("factor_type", ((DynamicObject) newValue).getString("type"));
				} else {
					this.getModel().setValue("factor_type", null);
				}
				// A first factor choice fills the factor content directly. A replacement asks for
				// confirmation only when factor dim/field rows exist, and otherwise does nothing
				// more here.
				if (oldValue == null) {
					this.fillFactorContent();
					this.showFactorCorrectContent();
					this.autoRef();
					break;
				}
				final DynamicObjectCollection factorDimFieldEntity = this.getModel()
						.getEntryEntity("factor_dimfieldentity");
				if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
					final DynamicObject oldDyn2 = (DynamicObject) oldValue;
					this.getView().showConfirm("",
							ResManager.loadKDString("修改分摊因子选择会清空已设置的因子维度/字段，是否确认修改？",
									"ShareRulePlugin_35", "epm-emr-formplugin", new Object[0]),
							null, MessageBoxOptions.OKCancel, null,
							new ConfirmCallBackListener("change_factor_sharefactor", this), null,
							oldDyn2.getString("id"));
				}
				break;
			}
			case "factor_sharetype": {
				final DynamicObjectCollection factorDimFieldEntity = this.getModel()
						.getEntryEntity("factor_dimfieldentity");
				if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
					this.getView().showConfirm("",
							ResManager.loadKDString("修改因子类型会清空已设置的因子维度/字段，是否确认修改？",
									"ShareRulePlugin_36", "epm-emr-formplugin", new Object[0]),
							null, MessageBoxOptions.OKCancel, null,
							new ConfirmCallBackListener("change_factortype", this), null,
							oldValue.toString());
					break;
				}
				// With no factor rows, switching the type resets the factor and its type without
				// asking.
				this.getModel().setValue("factor_sharefactor", null);
				this.getModel().setValue("factor_type", null);
				this.showFactorCorrectContent();
				break;
			}
			case "factor_groupaccord": {
				if (newValue instanceof Boolean
						&& !Boolean.parseBoolean(this.getPageCache().get("cache_is_changefactor"))) {
					final Integer factorSelectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
					if (!(Boolean) newValue) {
						final Long factorDimFieldId = LongUtil
								.toLong(this.getModel().getValue("factor_dimfieldid", factorSelectRowIndex.intValue()));
						if (IDUtils.isNotNull(factorDimFieldId)) {
							this.getModel().setValue("factor_reforigindim", null, factorSelectRowIndex.intValue());
							this.getModel().setValue(getHiddenControlKey("factor_reforigindim"), null,
									factorSelectRowIndex.intValue());
						}
					} else {
						this.fillFactorRefOriginDim(factorSelectRowIndex);
					}
					this.lockOrUnLockFactorEntity();
					break;
				}
				break;
			}
			case "target_model": {
				final DynamicObject oldDyn = (DynamicObject) oldValue;
				// A static factor asks and sets isclear_factor. An amortize factor resets target
				// storage without asking. Otherwise the user is asked only if a target field or
				// any row's member value is set. For average share type the user is asked and
				// isclear_factor is set. Other types do nothing.
				if (!Boolean.parseBoolean(this.getPageCache().get("isclear_params"))) {
					if (oldValue == null) {
						this.setModelField(this.getF7ControlId("target_model"), "target_field", null);
						this.fillTargetStorageEntity();
						this.autoRef();
						break;
					}
					final String factorShareType = (String) this.getModel().getValue("factor_sharetype");
					if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType)) {
						final DynamicObject factor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
						if (factor != null && ShareFactorTypeEnum.STATIC.getCode().equals(factor.getString("type"))) {
							this.getPageCache().put("isclear_factor", "true");
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"当前分摊因子是根据目标模型来设置的，若修改目标数据模型,因子内容和目标内容会被清空。确认修改目标数据模型？",
											"ShareRulePlugin_37", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						if (factor != null && ShareFactorTypeEnum.AMORTIZE.getCode().equals(factor.getString("type"))) {
							this.resetTargetStorageEntity(dataModel);
							break;
						}
						if (StringUtils.isNotEmpty((String) this.getModel().getValue("target_field"))) {
							this.getView().showConfirm("",
									ResManager.loadKDString("修改目标数据模型会清空所有已设置的目标内容，是否确认修改？",
											"ShareRulePlugin_38", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						boolean needconfirm = false;
						final DynamicObjectCollection entryEntity = this.getModel()
								.getEntryEntity("target_storageentity");
						if (CollectionUtils.isNotEmpty(entryEntity)) {
							for (final DynamicObject dynamicObject : entryEntity) {
								if (StringUtils.isNotEmpty(dynamicObject.getString("target_membervalue"))) {
									needconfirm = true;
									break;
								}
							}
						}
						if (needconfirm) {
							this.getView().showConfirm("",
									ResManager.loadKDString("修改目标数据模型会清空所有已设置的目标内容，是否确认修改？",
											"ShareRulePlugin_38", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						this.resetTargetStorageEntity(dataModel);
						break;
					} else {
						if (ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
							this.getPageCache().put("isclear_factor", "true");
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"平均比例类型因子是根据目标数据模型来设置的，若修改目标数据模型,因子内容和目标内容会被清空。确认修改目标数据模型？",
											"ShareRulePlugin_39", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						break;
					}
				}
				break;
			}
			case "target_field": {
				if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
					final String fieldStr = (String) dataModel.getValue(getHiddenControlKey("target_field"));
					final Pair<List<Integer>, List<Integer>> equalAndNeedTipRows = this.getEqualRows(fieldStr,
							"target_storageentity", "target_dimfieldid", new String[] { "target_membervalue" });
					final List<Integer> equalFieldIds = (List<Integer>) equalAndNeedTipRows.p1;
					final List<Integer> needTipsFieldIds = (List<Integer>) equalAndNeedTipRows.p2;
					if (CollectionUtils.isNotEmpty(equalFieldIds)) {
						if (CollectionUtils.isNotEmpty(needTipsFieldIds)) {
							// Row indexes are cached 0-based for the callback but shown 1-based,
							// so rows 0 and 2 appear as "1,3". Only the rows needing a tip are
							// named in the message, while all matching rows are cached for
							// clearing.
							this.getPageCache().put("cache_clear_rowindex", JSONUtils.toString(equalFieldIds));
							final String equalRowStr = needTipsFieldIds.stream()
									.map(r -> String.valueOf(r + 1))
									.collect(Collectors.joining(","));
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"目标结果存储设置第%s行的维度字段与度量字段一致，修改度量字段会清空该行设置的内容，是否确认修改？",
											"ShareRulePlugin_40", "epm-emr-formplugin", new Object[] { equalRowStr }),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_target_field", this), null,
									(oldValue == null) ? "" : ((String) oldValue));
							break;
						}
						// Rows whose dim field equals the measure field but need no tip are
						// deleted without asking.
						this.getModel().deleteEntryRows("target_storageentity",
								equalFieldIds.stream().mapToInt(Integer::intValue)
										.toArray());
						this.getPageCache().remove("cache_fieldid");
						break;
					} else {
						this.fillTargetStorageEntity();
						break;
					}
				} else {
					dataModel.setValue(getHiddenControlKey(name), null);
					this.fillTargetStorageEntity();
					break;
				}
			}
			case "target_membervalue": {
				// is_autoref_operate is set while autoRef writes rows, so its own writes do not
				// clear the hidden member value.
				if (!Boolean.parseBoolean(this.getPageCache().get("is_autoref_operate"))) {
					final Integer targetStorgeEntitySelectRowIndex = this.getSelectRowIndex("target_storageentity");
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						dataModel.setValue(getHiddenControlKey(name), null,
								(int) targetStorgeEntitySelectRowIndex);
						break;
					}
					break;
				}
				break;
			}
			case "target_nohitsource": {
				if (!Boolean.parseBoolean(this.getPageCache().get("is_autoref_operate"))) {
					final Integer targetStorgeEntitySelectRowIndex = this.getSelectRowIndex("target_storageentity");
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						dataModel.setValue("target_nohitsource_value", null,
								(int) targetStorgeEntitySelectRowIndex);
						break;
					}
					break;
				}
				break;
			}
			case "keepnohitsource": {
				// The switch can report off as Boolean false or as "0". Confirmation is asked only
				// if some storage row has a no-hit value.
				if (Boolean.FALSE.equals(newValue) || "0".equals(newValue)) {
					final DynamicObjectCollection targetEntity = dataModel.getEntryEntity("target_storageentity");
					boolean hasNoHitData =
							CollectionUtils.isNotEmpty(targetEntity)
									&& targetEntity.stream().anyMatch(r -> StringUtils.isNotEmpty(
											r.getString("target_nohitsource_value")));
					if (hasNoHitData) {
						this.getView().showConfirm("",
								ResManager.loadKDString("关闭“保留未命中源数据”开关将清空已设置的未命中存储设置，是否确认关闭？",
										"ShareRulePlugin_41", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("confirm_clear_nohit", this), null,
								"");
					}
				}
				// Column visibility follows the stored switch value at once, whatever the
				// confirmation answer turns out to be.
				this.getView().setVisible(Boolean.parseBoolean(String.valueOf(this.getModel().getValue("keepnohitsource"))),
						new String[] { "target_nohitsource" });
				break;
			}
			case "factor_dimfield": {
				// cache_isfillfactor is set while factor rows are filled in bulk. Only a user
				// change clears the row's derived columns here.
				if (!Boolean.parseBoolean(this.getPageCache().get("cache_isfillfactor"))) {
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						final Integer selectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
						this.setControlValue("factor_condrange", null, null, selectRowIndex);
						dataModel.setValue("factor_dimfieldid", null, selectRowIndex.intValue());
						dataModel.setValue("factor_dimensionid", null, selectRowIndex.intValue());
						dataModel.setValue("factor_datatype", null, selectRowIndex.intValue());
						dataModel.setValue("factor_groupaccord", null, selectRowIndex.intValue());
						this.setControlValue("factor_reforigindim", null, null, selectRowIndex);
					}
					// cache_fieldid holds the previously chosen dim field id. Target member values
					// imported from the factor for that id are cleared, and the cache entry is
					// then dropped.
					final Long lastDimFieldId = LongUtil.toLong(this.getPageCache().get("cache_fieldid"));
					if (IDUtils.isNotNull(lastDimFieldId)) {
						this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(),
								lastDimFieldId);
					}
					this.getPageCache().remove("cache_fieldid");
					this.lockOrUnLockFactorEntity();
					this.autoRef();
					break;
				}
				// while the factor content is being filled, falls through to the target_dimfield handling
			}
			case "target_dimfield": {
				// Clearing the dim field resets every column derived from it in the selected
				// storage row.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					final Integer selectRowIndex = this.getSelectRowIndex("target_storageentity");
					this.getModel().setValue("target_dimfieldid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_dimensionid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_source", null, selectRowIndex.intValue());
					this.getModel().setValue("target_importsettingid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_issystem", null, selectRowIndex.intValue());
					this.getModel().setValue("target_datatype", null, selectRowIndex.intValue());
					this.setControlValue("target_membervalue", null, null, selectRowIndex);
					break;
				}
				break;
			}
			case "origin_dimfield": {
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					final Integer selectRowIndex = this.getSelectRowIndex("origin_rangeentity");
					this.getModel().setValue("origin_dimfieldid", null, selectRowIndex.intValue());
					this.getModel().setValue("origin_dimensionid", null, selectRowIndex.intValue());
					this.getModel().setValue("origin_datatype", null, selectRowIndex.intValue());
					this.setControlValue("origin_range", null, null, selectRowIndex);
					break;
				}
				break;
			}
			default:
				break;
		}
	}
}
