package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Edit plugin for a share rule. Dialog results are dispatched by action id in closedCallBack, and
 * entry row clicks go to entryClick.
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		final String actionKey = evt.getActionId();
		Object e = evt.getReturnData();
		// Null return data means the dialog closed without a selection, and nothing is changed.
		if(e == null){
			return;
		}
		final long modelId =	getModelId();

		switch (actionKey) {
		case "callback_originfield_select" :
		case "callback_targetfield_select" :{
			// 选择关联字段

			String modelKey = null;
			String fieldKey = null;
			if("callback_originfield_select".equals(actionKey)){
				modelKey = "origin_model";
				fieldKey = "origin_field";
			}else{
				modelKey = "target_model";
				fieldKey = "target_field";
			}

			if(e instanceof ListSelectedRowCollection){
				ListSelectedRowCollection rows = (ListSelectedRowCollection)e;
				if(CollectionUtils.isNotEmpty(rows)){
					BizModelBean bizModelBean	 = EpbsModelCacheHelper.get(modelId).getBizModelById(LongUtil.toLong(getModel().getValue(modelKey+"_id")));
					List<BizModelFieldBean> relationFieldBeanList = rows.stream().map(r-> ((BizModelFieldBean)bizModelBean.getBizModelDim(LongUtil.toLong(r.getPrimaryKeyValue())))).collect(Collectors.toList());

					if(CollectionUtils.isNotEmpty(relationFieldBeanList)){
						List<Long> fieldIds = relationFieldBeanList.stream().map(BaseBean::getId).collect(Collectors.toList());
						String fieldShowName = relationFieldBeanList.stream().map(IBean::getNameString).collect(Collectors.joining(","));

						// Ids and names keep the selection order. Fields 11 "A" and 12 "B" store
						// "[11,12]" in the hidden control and show "A,B".
						getModel().setValue(getHiddenControlKey(fieldKey), JSONUtils.toString(fieldIds));
						getModel().setValue(fieldKey,fieldShowName);
					}
				}
			}
			break;
		}
		case "callback_origin_logicimport_select" :{
			dealImportLogic(e);
			break;
		}
		case "callback_origin_dimfield" :
		case "callback_factor_dimfield" :
		case "callback_target_dimfield" :{
			// 选择维度字段
			if(e instanceof List){
				@SuppressWarnings("unchecked")
				List<FieldInfo> fieldInfos = (List<FieldInfo>)e;
				if(CollectionUtils.isNotEmpty(fieldInfos)){

					String entityName = null;
					String dimfieldIdKey = null;
					String dimfieldKey = null;
					String dataTypeKey = null;
					String rangeKey = null;
					String dimensionIdKey = null;

					if("callback_origin_dimfield".equals(actionKey)){
						entityName = "origin_rangeentity";
						dimfieldIdKey = "origin_dimfieldid";
						dimfieldKey = "origin_dimfield";
						dataTypeKey = "origin_datatype";
						rangeKey = "origin_range";
						dimensionIdKey = "origin_dimensionid";
					}else if("callback_factor_dimfield".equals(actionKey)){
						entityName = "factor_dimfieldentity";
						dimfieldIdKey = "factor_dimfieldid";
						dimfieldKey = "factor_dimfield";
						dataTypeKey = "factor_datatype";
						rangeKey = "factor_condrange";
						dimensionIdKey = "factor_dimensionid";
					}else{
						entityName = "target_storageentity";
						dimfieldIdKey = "target_dimfieldid";
						dimfieldKey = "target_dimfield";
						dataTypeKey = "target_datatype";
						rangeKey = "target_membervalue";
						dimensionIdKey = "target_dimensionid";
					}

					// Only the first returned field is used, and the rest are ignored.
					FieldInfo fieldInfo = fieldInfos.get(0);
					Long dimId = fieldInfo.getDimId();

					Integer selectRowIndex = getSelectRowIndex(entityName);
					Long dimFieldId = fieldInfo.getId();
					Long oldFieldId = LongUtil.toLong(getModel().getValue(dimfieldIdKey, selectRowIndex));
					// Dependent values are cleared only when a different field is chosen. Picking
					// the same field again keeps its range, and a null field id clears nothing.
					if(dimFieldId != null && !dimFieldId.equals(oldFieldId)){
						// 清空值字段
						setControlValue(rangeKey,null,null,selectRowIndex);
						if("callback_target_dimfield".equals(actionKey)){
							// 清空值字段
							setControlValue("target_membervalue",null,null,selectRowIndex);
							setControlValue("target_membervalue",null,null,selectRowIndex);
						}
						if("callback_factor_dimfield".equals(actionKey)){
							// 清除原维度字段引入的目标成员值
							this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(),oldFieldId);
						}
					}

					// The field id, name, dimension id and data type are written even when the
					// field is unchanged.
					getModel().setValue(dimfieldIdKey, dimFieldId,selectRowIndex);
					getModel().setValue(dimfieldKey, fieldInfo.getName(), selectRowIndex);
					getModel().setValue(dimensionIdKey, dimId, selectRowIndex);
					getModel().setValue(dataTypeKey, fieldInfo.getType().getCode(), selectRowIndex);

					// Locking runs after the new field is written, so it sees the current
					// selection.
					if("callback_factor_dimfield".equals(actionKey)){
						lockOrUnLockFactorEntity();
					}
				}
			}
			break;
		}
		case "callback_origin_member_select":
		case "callback_factor_member_select": {
			this.setMembers(actionKey, e, false);
			break;
		}
		case "callback_origin_field_select":
		case "callback_factor_field_select": {
			this.setFields(actionKey, e);
			break;
		}
		case "callback_origin_refcondtion" : {
			DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)e;
			if(CollectionUtils.isNotEmpty(dynamicObjects)){
				StringBuilder sb = new StringBuilder();
				List<ShareRefDimFieldVO> refDimFieldVOList = new ArrayList<>(dynamicObjects.size());
				String originString = ResManager.loadKDString("源","ShareRulePlugin_43","epm-emr-formplugin", new Object[0]);

				for (DynamicObject dynamicObject : dynamicObjects) {
					ShareRefDimFieldVO refDimFieldVO = new ShareRefDimFieldVO();
					long dimensionId = dynamicObject.getLong("refdimensionid");
					refDimFieldVO.setBeanId(dynamicObject.getLong("beanid"));
					refDimFieldVO.setRefBeanId(dynamicObject.getLong("refbeanid"));
					refDimFieldVO.setRefDimensionId(dimensionId);
					refDimFieldVO.setRefMember(dynamicObject.getString("refmember"));
					refDimFieldVO.setRefMemberValue(JSONUtils.parse(dynamicObject.getString("refmember_value"), RuleScopeDim.class));
					refDimFieldVO.setRefFieldText(dynamicObject.getString("reffieldtext"));
					refDimFieldVOList.add(refDimFieldVO);

					if(sb.length() > 0){
						sb.append(",");
					}
					// Each row reads "refdimfield.X -> 源.dimfield", where X is reffieldtext when
					// the row has no dimension id and refmember otherwise. Rows are joined by
					// commas, e.g. "D1.m1 -> 源.F1,D2.txt -> 源.F2".
					sb.append(dynamicObject.getString("refdimfield")).append(".").append(IDUtils.isNull(dimensionId)?dynamicObject.getString("reffieldtext"):dynamicObject.getString("refmember"));
					sb.append(" -> ");
					sb.append(originString).append(".").append(dynamicObject.getString("dimfield"));
				}
				// The hidden control keeps the full reference list as JSON. The visible control
				// keeps only the summary text.
				getModel().setValue(getHiddenControlKey("origin_refcondition"),JSONUtils.toString(refDimFieldVOList));
				getModel().setValue("origin_refcondition", sb.toString());
			}
			break;
		}
		case "callback_executecond_select" :
		case "callback_origin_reverstorage_select" : {

			boolean isExecuteCond = "callback_executecond_select".equals(actionKey);
			//获取 数据模型
			Long bizModelId = getF7ControlId("origin_model");

			String controlKeyName = isExecuteCond ? "executecond" : "origin_reverstorage";

			// The return data must be a JSONObject whose "collection" entry is a
			// DynamicObjectCollection, otherwise the cast throws.
			DynamicObjectCollection collection = (DynamicObjectCollection)((JSONObject)e).get("collection");

			List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
			// An execute condition is named without a business model. A reverse storage is named
			// against the origin model.
			String showName = EmrRuleHelper.getScopeDimsShowName(modelId,
					isExecuteCond ? null : bizModelId,scopes,false,isExecuteCond);
			//替换维度编码
			if("callback_origin_reverstorage_select".equals(actionKey)){
				// The show name has already been built from the scopes before their dimension
				// numbers are replaced here, so the displayed text uses the unreplaced scopes
				// while the stored JSON carries the replaced numbers.
				EmrRuleHelper.changeRuleScopeDimNumber(modelId,bizModelId,scopes);
			}
			setControlValue(controlKeyName, showName, JSONUtils.toString(scopes), null);
			break;
		}
		case "callback_targetmember_select":{
			if(e instanceof String){
				ShareRuleTargetValueVo shareRuleTargetValueVo = JSONUtils.parse((String)e, ShareRuleTargetValueVo.class);
				if(shareRuleTargetValueVo != null){
					Integer selectRowIndex = getSelectRowIndex("target_storageentity");
					setControlValue("target_membervalue", ShareRuleHelper.getTargetValueShowValue(modelId,getF7ControlId("target_model"),shareRuleTargetValueVo),e,selectRowIndex);
					getModel().setValue("target_source",shareRuleTargetValueVo.getSource(),selectRowIndex);
					getModel().setValue("target_importsettingid",shareRuleTargetValueVo.getImportSettingId(),selectRowIndex);
					// A member chosen by hand in this dialog marks the row as not
					// system-generated.
					getModel().setValue("target_issystem",false,selectRowIndex.intValue());
				}
			}
			break;
		}
		case "callback_nohit_membervalue":{
			if(e instanceof String){
				ShareRuleTargetValueVo noHitTargetValueVo = JSONUtils.parse((String)e, ShareRuleTargetValueVo.class);
				if(noHitTargetValueVo != null){
					Integer noHitRowIndex = getSelectRowIndex("target_storageentity");
					String showValue = ShareRuleHelper.getTargetValueShowValue(modelId,getF7ControlId("target_model"),noHitTargetValueVo);
					// The no-hit value keeps both the display text and the raw JSON returned by
					// the dialog.
					getModel().setValue("target_nohitsource",showValue,noHitRowIndex);
					getModel().setValue("target_nohitsource_value",e,noHitRowIndex);
				}
			}
			break;
		}
		case "callback_factor_reforigindim":{
			if(e instanceof List){
				@SuppressWarnings("unchecked")
				List<FieldInfo> fieldInfos = (List<FieldInfo>)e;
				if(CollectionUtils.isNotEmpty(fieldInfos)){
					Integer factorSelectRowIndex = getSelectRowIndex("factor_dimfieldentity");

					FieldInfo fieldInfo = fieldInfos.get(0);

					getModel().setValue("factor_reforigindim",fieldInfo.getName(),factorSelectRowIndex);
					// The hidden control holds the origin field id and the visible one its name.
					getModel().setValue(getHiddenControlKey("factor_reforigindim"),fieldInfo.getId(),factorSelectRowIndex);
				}
			}
			break;
		}
		case "callback_specialfactormethod_select" :{
			if(e instanceof Map){

				@SuppressWarnings("unchecked")
				Map<String,String> returnDataMap = (Map<String,String>)e;
				// 设置特殊因子方法参数
				getModel().setValue("factorvalnegative", returnDataMap.get("negative"));
				getModel().setValue("factorvalallzero", returnDataMap.get("allZero"));
				// The method name is refreshed after both parameter values are in the model.
				getModel().setValue("special_method", getSpecialMethodName());
			}
			break;
		}case "origin_range" :{
			if(e instanceof ListSelectedRowCollection){
				// This uses the entry's current row index rather than getSelectRowIndex.
				int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("origin_rangeentity");

				// 获取源维度字段
				Long originDimFieldId = (Long)getModel().getValue("origin_dimfieldid", entryCurrentRowIndex);
				Pair<String, String> memberPair = ShareRuleHelper.getFieldPair(originDimFieldId, (ListSelectedRowCollection)e);
				setControlValue("origin_range", memberPair.p1, memberPair.p2, entryCurrentRowIndex);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 处理引入逻辑
	 */
	private void dealImportLogic(Object e) {
		if(e instanceof Map){
			// Existing origin settings are cleared first, so values from the imported logic don't
			// mix with earlier ones.
			clearOrigin();
			@SuppressWarnings("unchecked")
			Map<String,String> logicMap = (Map<String,String>)e;
			String logicNumber = logicMap.get("logicnumber");
			setControlValue("origin_logicimport", logicMap.get("logicname"), logicNumber, null);
			getView().updateView("origin_logicimport");
			
			// 查找引入的逻辑卡片
			DynamicObject cardDyn = this.findCardLogicByNumber(logicNumber);
			
			if(cardDyn != null){
				String contentJson = cardDyn.getString("cardcontentjson");
				ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
				if(shareRulePageVo != null){
					ShareRuleTargetPageVo shareRuleTargetPageVo = shareRulePageVo.getShareRuleTargetPageVo();
					Long bizModelId = shareRuleTargetPageVo.getBizModelId();
					getModel().setValue("origin_model",bizModelId);
					getModel().setValue(getHiddenControlKey("origin_field"),JSONUtils.toString(shareRuleTargetPageVo.getFieldIdList()));
					getModel().setValue("origin_field",shareRuleTargetPageVo.getField());
					// The range entry is emptied and then rebuilt by adding rows directly to the
					// data entity. Because of that, updateView on the entry is needed afterwards
					// to show the rows.
					getModel().deleteEntryData("origin_rangeentity");
					// 源数据范围
					DynamicObjectCollection originRangeEntity	= getModel().getDataEntity(true).getDynamicObjectCollection("origin_rangeentity");
					List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = shareRuleTargetPageVo.getShareRuleStoragePageVoList();
					if(CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)){
						EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
						BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
						Set<Long> domainFieldIds = getDomainFieldIds(bizModel);

						for (ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo : shareRuleTargetStoragePageVoList) {
							// 非条件的源范围
							ShareRuleTargetValueVo shareRuleTargetValueVo =  shareRuleTargetStoragePageVo.getMemberValueValue();
							if(shareRuleTargetValueVo != null){
								String source = shareRuleTargetValueVo.getSource();
								// Storage rows sourced from a condition produce no origin range
								// row.
								if(ShareRuleSourceEnum.CONDITION.getCode().equals(source)){
									// 条件来源不处理
								}else if(ShareRuleHelper.isSourceTarget(source)){
									// 来源为目标
									Long fieldId =	shareRuleTargetValueVo.getTargetDimFieldId();
									IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldId);
									// A row is added only for a field that exists in the business
									// model and is not a domain field.
									if(bizModelDim != null && !domainFieldIds.contains(bizModelDim.getId())){
										DynamicObject dyn = originRangeEntity.addNew();
										dyn.set("origin_dimfieldid",  fieldId);
										dyn.set("origin_dimfield", bizModelDim.getNameString());
										dyn.set("origin_dimensionid", bizModelDim.getDimensionId());
										dyn.set("origin_datatype", getBizModelDimDataType(bizModelDim).getCode());

										// 范围
										RuleScopeDim memberValueValue = shareRuleTargetValueVo.getMemberValueValue();
										dyn.set("origin_range", EmrRuleHelper.getScopeDimShowName(getModelId(),bizModelId,memberValueValue,false));
										dyn.set(getHiddenControlKey("origin_range"), JSONUtils.toString(memberValueValue));
									}
								}
							}
						}
					}
					getView().updateView("origin_rangeentity");
				}
			}
			
			// Lock state is refreshed even when no logic card matches the number.
			lockOrUnLocKOrigin();
		}
	}

	private void openF7(Long bizModelId,String entityName,Integer selectRowIndex,boolean isLockRange){
		final long modelId = getModelId();

		DynamicObject rowObj = getModel().getEntryRowEntity(entityName, selectRowIndex);
		String dimFieldIdKey = null;
		String memberKey = null;
		String callBackKey = null;

		if("origin_rangeentity".equals(entityName)){
			dimFieldIdKey = "origin_dimfieldid";
			memberKey = "origin_range";
			callBackKey = "callback_origin_member_select";
		}else{
			dimFieldIdKey = "factor_dimfieldid";
			memberKey = "factor_condrange";
			callBackKey = "callback_factor_member_select";
		}

		Long fieldId = rowObj.getLong(dimFieldIdKey);// 维度字段id

		RuleScopeDim scopeDim = null;
		String memStr = rowObj.getString(getHiddenControlKey(memberKey));// 范围值
		if (StringUtils.isNotBlank(memStr)) {
			// A factor row's range parses to ShareFactorScopeDim and an origin row's to
			// RuleScopeDim. A factor row always passes a non-null scope, an empty one if nothing
			// was stored, while an origin row may pass null.
			scopeDim = "factor_dimfieldentity".equals(entityName) ? JSONUtils.parse(memStr, ShareFactorScopeDim.class) : JSONUtils.parse(memStr, RuleScopeDim.class);
		}
		if (scopeDim == null && "factor_dimfieldentity".equals(entityName)) {
			scopeDim = new ShareFactorScopeDim();
		}

		CloseCallBack callBack = new CloseCallBack(this, callBackKey);
		ShareRuleHelper.openF7(getView(),modelId,bizModelId,fieldId, scopeDim, callBack,false,!isNeedSelectFactor());
	}

	private void openShareRuleLogicPage(int cardSelectRowIndex){
		// Only card rows before cardSelectRowIndex are offered. For example, 3 gives rows 0, 1 and
		// 2, and 0 gives an empty list.
		List<Map<String,String>> logicList = new ArrayList<>(cardSelectRowIndex);
		for (int i=0; i< cardSelectRowIndex; i++){
			Map<String,String> logic = new HashMap<>(2);
			String logicNumber = (String)getModel().getValue("cardlogicnumber", i);
			logic.put("logicnumber",logicNumber);
			String logicName = (String)getModel().getValue("cardlogicname", i);
			// A card without a name is listed under its logic number.
			if(StringUtils.isBlank(logicName)){
				logicName = logicNumber;
			}
			logic.put("logicname", logicName);
			logicList.add(logic);
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("emr_sharerule_logic");
		fsp.setCustomParam("logicListStr", JSONUtils.toString(logicList));
		// The chosen logic comes back through closedCallBack and is handled by dealImportLogic.
		fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_logicimport_select"));
		fsp.setCaption(ResManager.loadKDString("按逻辑引入选择","ShareRulePlugin_44","epm-emr-formplugin", new Object[0]));
		getView().showForm(fsp);
	}

	/**
	 * 设置成员
	 */
	private void setMembers(String actionKey, Object e,boolean isLockRange){

		String memberKey = null;
		Long bizModelId = null;
		Integer selectRowIndex = null;
		Long fieldId = null;

		if("callback_origin_member_select".equals(actionKey)){
			bizModelId = getF7ControlId("origin_model");
			selectRowIndex = getSelectRowIndex("origin_rangeentity");
			// The row and field are resolved before the null check, so a null result returns
			// without changing anything.
			fieldId = LongUtil.toLong(getModel().getValue("origin_dimfieldid", selectRowIndex));
			memberKey = "origin_range";
		}else{
			bizModelId = getFactorScopeBizModelId();
			selectRowIndex = getSelectRowIndex("factor_dimfieldentity");
			fieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", selectRowIndex));
			memberKey = "factor_condrange";
		}

		if(e == null) {
			return;
		}

		if(e instanceof MultiF7Result){
			// The factor flag is true only for the factor condition range.
			final Pair<String,String> memberPair = ShareRuleHelper.getMemberPair(getModelId(),bizModelId,fieldId,(MultiF7Result)e,"factor_condrange".equals(memberKey),false);
			if(memberPair != null){
				setControlValue(memberKey,memberPair.p1,memberPair.p2, selectRowIndex);
			}else{
				// A selection that yields no pair clears the range in the row, and its hidden
				// value is cleared too.
				setControlValue(memberKey,null,null, selectRowIndex);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operationKey = args.getOperateKey();
		switch (operationKey){
			case "newcardentry":{
				setModify(true);
				// Logic settings are shown after any card is added, and hidden again only when
				// deletion leaves no card rows.
				setLogicSetVisible(true);
				break;
			}
			case "deletecardentry":{
				setModify(true);
				setLogicSetVisible(CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity")));
				break;
			}
			// Adding a factor row re-evaluates the factor entity lock.
			case "new_dimfieldentity":{
				setModify(true);
				lockOrUnLockFactorEntity();
				break;
			}
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// A double click is handled exactly like a single click.
		entryClick(evt);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		entryClick(evt);
	}
}
