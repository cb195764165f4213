/*
 * Adds dimension-member pickers (F7 selectors) to a form that extends a business model.
 * createElements builds one single- or multi-select edit element per requested model dimension.
 * beforeF7Select intercepts picker events on those controls, and openSelect launches the dimension
 * selector with the members already chosen. closedCallBack writes the returned members back to the
 * control and to the page cache. Controls are linked to fields through a sign string and a
 * callback action id that ModelExtendF7Helper builds and parses; each field's control item must
 * already sit in the plugin's page cache, or the handlers return without acting.
 */
package kd.epm.emr.formplugin.analysis.f7.extend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.f7.EMROpenF7Helper;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7Dto;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7Item;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlItem;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7ItemInput;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.FIDMFieldHelper;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EMRF7Helper {
	
	public static void closedCallBack(DynamicPage page, ClosedCallBackEvent evt) {
		// With no return data there is nothing to write back, so the event is ignored.
		if(evt.getReturnData() == null){
			return ;
		}
		AbstractFormPlugin plugin = page.getPlugin();
		String actionId = evt.getActionId();
		if(evt.getReturnData() instanceof MultiF7Result) {
			// The field id is parsed back out of the action id that openSelect passed as the
			// callback; an invalid id ends handling.
			Long fieldId = ModelExtendF7Helper.getFieldIdByF7Callback(actionId);
			if(!LongUtil.isvalidLong(fieldId)) {
				return ;
			}
			ModelExtendControlF7Item controlF7Item = ModelExtendF7Helper.getF7Item(plugin.getPageCache(), fieldId);
			if(controlF7Item == null) {
				return ;
			}
			MultiF7Result multiF7Result = (MultiF7Result) evt.getReturnData();
			List<EpbsSelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList();
			List<MemberDisplayInfo> memberInfos = selectedMemberConvertTo(selectedMemberList);
			// Single or multi is decided from the control's sign, not from how many members came
			// back, so a single control takes only the first member's id and gets no value when
			// the list is empty.
			boolean isSingle = ModelExtendF7Helper.isSingleF7(controlF7Item.getF7Sign());
			if(isSingle) {
				if(memberInfos.size() > 0) {
					ModelExtendF7Helper.setValue(plugin, controlF7Item.getF7Sign(), memberInfos.get(0).getId());
				}
			}else {
				// Multi controls receive the joined display text only when the plugin is an
				// EpbsBaseFunction; for other plugins only the cached list below is updated.
				if(plugin instanceof EpbsBaseFunction) {
					ModelExtendF7Helper.setValue(plugin, controlF7Item.getF7Sign(), ModelExtendF7Helper.getDisplayString(memberInfos));
				}
			}
			// The list is cached on every callback, even an empty one, because openSelect reads it
			// back as the pre-selection the next time the picker opens.
			ModelExtendF7Helper.setMemberList(plugin, fieldId, memberInfos);
		}
	}
	
	public static void beforeF7Select(AbstractFormPlugin plugin, BeforeF7SelectEvent evt) {
		if(!(evt.getSource() instanceof BasedataEdit)) {
			return ;
		}
		BasedataEdit bs = (BasedataEdit) evt.getSource();
		String key = bs.getKey();
		// Only keys with the "emr_f7_" prefix are handled; every other basedata control keeps the
		// platform's own F7 behaviour.
		if(key != null && key.startsWith("emr_f7_")) {
			Long filedId = ModelExtendF7Helper.getFieldIdBySign(key);
			ModelExtendControlF7Item controlItem = ModelExtendF7Helper.getF7Item(plugin.getPageCache(), filedId);
			if(controlItem == null) {
				return ;
			}
			// On a click the platform picker is cancelled and the custom dimension selector opens
			// instead; for any other source method the platform picker proceeds, filtered by the
			// related model field.
			if("click".equals(evt.getSourceMethod())) {
				evt.setCancel(true);
				openSelect(plugin, controlItem);
			}else{
				ModelExtendInfo displayInfo = controlItem.getDisplayInfo();
				BizModelFieldBean fieldBean = AdanalyticsModelHelper.getRelationFiled(displayInfo.getModelId(), displayInfo.getEmrBizModel(), filedId);
				EMROpenF7Helper.beforeF7SelectByField(bs, fieldBean);
			}
		}
		
	}
	
	/**
	 * Keeps input order and size: a null member becomes a null element, and a null list throws.
	 */
	protected static List<MemberDisplayInfo> selectedMemberConvertTo(List<EpbsSelectedMember> memberBeans){
		List<MemberDisplayInfo> list = new ArrayList<>(memberBeans.size());
		for(EpbsSelectedMember memberBean : memberBeans) {
			list.add(selectedMemberConvertTo(memberBean));
		}
		return list;
	}
	
	/**
	 * The member's scope is stored as the display info's range; the other four values are copied
	 * under the same names.
	 */
	protected static MemberDisplayInfo selectedMemberConvertTo(EpbsSelectedMember memberBean){
		if(memberBean == null) {
			return null;
		}
		MemberDisplayInfo MemberDisplayInfo = new MemberDisplayInfo();
		MemberDisplayInfo.setId(memberBean.getId());
		MemberDisplayInfo.setNumber(memberBean.getNumber());
		MemberDisplayInfo.setName(memberBean.getName());
		MemberDisplayInfo.setViewId(memberBean.getViewId());
		MemberDisplayInfo.setRange(memberBean.getScope());
		return MemberDisplayInfo;
	}

	/**
	 * Items whose field id matches no dimension of the business model are skipped, so the result
	 * can be shorter than the input. isMutil is negated into the isSingle flag, and the element's
	 * class name and sign are stored in the control item for later lookup by sign.
	 */
	public static List<ModelExtendControlF7Dto> createElements(ModelExtendInfo displayInfo, List<ModelExtendF7ItemInput> items) {
		List<ModelExtendControlF7Dto> result = new ArrayList<>(1);
		Collection<IBizModelDim> fields = EpbsModelCacheHelper.get(displayInfo.getModelId()).getBizModelById(displayInfo.getEmrBizModel()).getBizModelDimCollection();
		for(ModelExtendF7ItemInput item: items) {
			IBizModelDim find = fields.stream().filter(m -> m.getId().equals(item.getFieldId())).findFirst().orElse(null);
			if(find == null) {
				continue ;
			}
			Element mutilF7Element = createEMRDimF7Element(find, item.getName(), !item.isMutil(), item.isMustInput());
			ModelExtendControlF7Item controlF7Item = new ModelExtendControlF7Item(displayInfo, mutilF7Element.getClass().toString(), mutilF7Element.getSign(), find.getId(), item.getStyle());
			result.add(new ModelExtendControlF7Dto(controlF7Item, mutilF7Element));
		}
		return result;
	}
	
	/**
	 * The label falls back to the field's own name when name is empty. Single mode builds a
	 * BaseEditElement, multi mode a TextEditElement; both use the dimension type's member tree
	 * model.
	 */
	public static Element createEMRDimF7Element(IBizModelDim field, String name, boolean isSingle, boolean mustInput) {
		String f7Sign = ModelExtendF7Helper.getF7Sign(field.getId(), isSingle);
		String memberTreemodel = field.getDimensionBean().getDimType().getMemberTreemodel();
		Element element = null;
		if(isSingle) {	//单f7
			element = new BaseEditElement(StringUtils.isEmpty(name) ? field.getNameString() : name, f7Sign, memberTreemodel);
			element.setMustInput(mustInput);
		}else {	//多选f7
			element = new TextEditElement(StringUtils.isEmpty(name) ? field.getNameString() : name, f7Sign, memberTreemodel);
			element.setMustInput(mustInput);
		}
		return element;
	}
	
	/**
	 * Returns false only for a null item. The field id and mode come from the sign, and the
	 * callback id encodes both, which closedCallBack later decodes.
	 */
	public static boolean openSelect(AbstractFormPlugin plugin, ModelExtendControlItem controlItem) {
		if(controlItem == null) {
			return false;
		}
		String f7Sign = controlItem.getF7Sign();
		boolean isSingleF7 = ModelExtendF7Helper.isSingleF7(f7Sign);
		Long fielId = ModelExtendF7Helper.getFieldIdBySign(f7Sign);
		ModelExtendInfo displayInfo = controlItem.getDisplayInfo();
		BizModelFieldBean field = AdanalyticsModelHelper.getRelationFiled(displayInfo.getModelId(), displayInfo.getEmrBizModel(), fielId);
		List<MemberDisplayInfo> selectedMemberList = ModelExtendF7Helper.getMemberList(plugin.getPageCache(), fielId);
		EMROpenF7Helper.openDimensionByField(field, isSingleF7, EMROpenF7Helper.convertByMemberDisplayInfo(selectedMemberList), plugin, ModelExtendF7Helper.getF7Callback(fielId, isSingleF7));
		return true;
	}
	
	/**
	 * Returns null when the model field or its dimension is missing; otherwise the member is
	 * looked up by model id and the field's dimension id.
	 */
	public static MemberDisplayInfo getMemberById(ModelExtendInfo displayInfo, Long fieldId, Long memberId) {
		BizModelFieldBean field = AdanalyticsModelHelper.getRelationFiled(displayInfo.getModelId(), displayInfo.getEmrBizModel(), fieldId);
		if(field == null || field.getDimensionBean() == null) {
			return null;
		}
		return FIDMFieldHelper.getMemberById(displayInfo.getModelId(), field.getDimensionId(), memberId);
	}
	
}
