/*
 * Builds and tracks the field-area selector panel of the data-query page, keeping all of its state
 * in the plugin's page cache. init loads the analysis fields for a model and business model and
 * turns each into a multi-select F7 item with a fixed style and any earlier chosen members. It
 * then opens the "emr_f7_area" form inside the "dimsflexpanelap" container and caches the whole
 * input. When the embedded form reports a confirmed selection, receiveMessage converts the payload
 * and caches that field's members under a per-field key. getData reads the cached input to learn
 * which fields exist, then collects each field's cached selection in field order.
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7ItemValue;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7Input;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7ItemInput;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Margin;
import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Property;
import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;
import kd.epm.emr.business.fidm.FIDMFieldHelper;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;

public class FieldAreaHelper {
	private static final Log logger = LogFactory.getLog(FieldAreaHelper.class);
	protected static final String DIM_FLEXAP_KEY = "dimsflexpanelap";
	/**
	 * 初始化F7
	 *
	 * @param extendF7ModelInput
	 */
	protected static void initF7Area(EmrDataQueryAnalysisPlugin plugin, ModelExtendF7Input extendF7ModelInput) {
		FormShowParameter lsp = FormHelper.createFormParam(extendF7ModelInput);
		lsp.setFormId("emr_f7_area");
		lsp.getOpenStyle().setTargetKey(DIM_FLEXAP_KEY);
		lsp.getOpenStyle().setShowType(ShowType.InContainer);
		lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
		plugin.getView().showForm(lsp);
		// The input is cached after the form is shown so getData can later list the fields; if
		// this entry is missing, getData returns an empty map.
		setF7Input(plugin, extendF7ModelInput);
	}

	/**
	 *  PageCache缓存F7控件参数输入
	 * @param extendF7ModelInput
	 */
	public static void setF7Input(EmrDataQueryAnalysisPlugin plugin, ModelExtendF7Input extendF7ModelInput) {
		// A null input clears the entry, so a later getF7Input returns null instead of a stale
		// input.
		if (extendF7ModelInput == null) {
			plugin.getPageCache().remove("dataquery_f7Input");
		} else {
			plugin.getPageCache().put("dataquery_f7Input", plugin.toByteSerialized(extendF7ModelInput));
		}
	}
	/**
	 *  PageCache缓存获取F7控件参数输入
	 */
	public static ModelExtendF7Input getF7Input(EmrDataQueryAnalysisPlugin plugin) {
		String data = plugin.getPageCache().get("dataquery_f7Input");
		if (StringUtils.isEmpty(data)) {
			return null;
		}
		// The cache holds the value as a string made by the plugin's serializer, so reading it
		// back goes through the matching deserializer and a cast.
		return(ModelExtendF7Input) plugin.deSerializedBytes(data);
	}
	/**
	 * PageCache缓存单个字段选中的成员
	 * @param fieldId
	 * @param selectedMembers
	 */
	public static void setMemberList(EmrDataQueryAnalysisPlugin plugin, Long fieldId,AnalysisSelectedItem selectedMembers) {
		// An id that LongUtil.isvalidLong rejects is ignored silently and nothing is cached.
		if (!LongUtil.isvalidLong(fieldId)) {
			return;
		}
		// Each field gets its own key, e.g. field 1001 maps to "field_f7_SelectedMember_1001";
		// getMemberList must build exactly the same key.
		String key="field_f7_SelectedMember_" + fieldId;
		if (selectedMembers == null) {
			plugin.getPageCache().remove(key);
		} else {
			// The value text is trimmed on the passed object itself before it is serialized, so
			// the caller's instance is changed too.
			if(selectedMembers.getValText()!=null) {
				selectedMembers.setValText(selectedMembers.getValText().trim());
			}
			plugin.getPageCache().put(key, plugin.toByteSerialized(selectedMembers));
		}
	}
	/**
	 * PageCache缓存获取单个字段选中的成员
	 *
	 * @param fieldId
	 */
	public static AnalysisSelectedItem getMemberList(EmrDataQueryAnalysisPlugin plugin, Long fieldId) {
		// Invalid ids and missing cache entries both yield a fresh empty item, not null.
		if (!LongUtil.isvalidLong(fieldId)) {
			return new AnalysisSelectedItem();
		}
		String key="field_f7_SelectedMember_" + fieldId;
		String data = plugin.getPageCache().get(key);
		if (StringUtils.isEmpty(data)) {
			return new AnalysisSelectedItem();
		}
		return (AnalysisSelectedItem)plugin.deSerializedBytes(data);
	}
	/**
	 * 根据modelId、bizModelId加载维度区域F7控件并加载初始值
	 *
	 * @param modelId    模型Id
	 * @param bizModelId 业务模型Id
	 */
	public static void init(EmrDataQueryAnalysisPlugin plugin, Long modelId, Long bizModelId, Map<Long, AnalysisSelectedItem> fieldMap) {
		try {
			// The flag is raised for the whole build and lowered in finally, so it is cleared even
			// when loading fields or opening the form throws.
			LockHelper.setLockInitFieldAreaPropertyChanged(plugin, true);
			ModelExtendInfo modelExtendInfo = new ModelExtendInfo(modelId, bizModelId);
			List<ModelExtendF7ItemInput> f7Items = new ArrayList<>(10);
			List<AnalysisFieldItem> fieldItemList = DataQueryHelper.getAnalysisFieldItems(modelId,bizModelId);
			for(AnalysisFieldItem field : fieldItemList){
				ModelExtendF7ItemInput f7ItemInput = new ModelExtendF7ItemInput();
				f7ItemInput.setFieldId(field.getFieldId());
				f7ItemInput.setMustInput(field.isMust());
				// Every field item is multi-select, whatever the field definition says.
				f7ItemInput.setMutil(true);
				f7ItemInput.setStyle(getDefaultDimStyle());
				f7ItemInput.setName(field.getFieldName());
				//回显Members
				if(fieldMap.containsKey(field.getFieldId())){
					AnalysisSelectedItem selectedItem = fieldMap.get(field.getFieldId());
					if(selectedItem != null){
						f7ItemInput.setMembers(FIDMFieldHelper.getMemberDisplayInfosByDimMember(field.getFieldId(),selectedItem.getMembers()));
					}
				}
				f7Items.add(f7ItemInput);
			}
			ModelExtendF7Input modelExtendF7Input = new ModelExtendF7Input(modelExtendInfo, f7Items);
			FieldAreaHelper.initF7Area(plugin, modelExtendF7Input);
		} catch (Exception ex) {
			throw ex;
		} finally {
			LockHelper.setLockInitFieldAreaPropertyChanged(plugin, false);
		}
	}

	/**
	 * Each call returns a new style object with margins top 0, right 22px, bottom 30px, left 0,
	 * and a 230px by 44px box at font size 14.
	 */
	protected static ModelExtendF7Style getDefaultDimStyle(){
		ModelExtendF7Style f7Style = new ModelExtendF7Style();
		ModelExtendF7Margin mg = new ModelExtendF7Margin();
		mg.setTop("0px");
		mg.setBottom("30px");
		mg.setRight("22px");
		mg.setLeft("0px");
		f7Style.setMargin(mg);
		ModelExtendF7Property f7 = new ModelExtendF7Property();
		f7.setHeight("44px");
		f7.setWidth("230px");
		f7.setFontSize(14);
		f7Style.setF7Property(f7);
		return f7Style;
	}

	/**
	 * 从F7取数
	 */
	public static Map<Long, AnalysisSelectedItem> getData(EmrDataQueryAnalysisPlugin plugin){
		// A LinkedHashMap keeps the order of the cached F7 items, which follows the field order
		// used in init.
		Map<Long, AnalysisSelectedItem> fieldMap = new LinkedHashMap<>(1);
		ModelExtendF7Input f7Input = getF7Input(plugin);
		if (f7Input != null) {
			List<ModelExtendF7ItemInput> f7Items = f7Input.getF7Items();
			if (CollectionUtils.isNotEmpty(f7Items)) {
				for (ModelExtendF7ItemInput fieldItem : f7Items) {
					if (fieldItem != null) {
						// A field that was never selected maps to an empty AnalysisSelectedItem
						// rather than being left out.
						fieldMap.put(fieldItem.getFieldId(),getMemberList(plugin, fieldItem.getFieldId()));
					}
				}
			}
		}
		return fieldMap;
	}
	/***
	 * 对象转换
	 * @param obj
	 */
	protected static ModelExtendControlF7ItemValue convertToF7ItemValue(Object obj) {
		return convert(obj, ModelExtendControlF7ItemValue.class);
	}
	/**
	 * 对象转换
	 * @param object
	 * @param clazz
	 * @param <T>
	 */
	public static <T> T convert(Object object, Class<T> clazz) {
		// Conversion order: null gives null; a JSONObject is reserialized and parsed into clazz;
		// an object of exactly clazz is returned as is (a subclass goes through JSON); a String is
		// parsed as JSON; anything else is written to JSON and parsed back into clazz.
		if (object == null) {
			return null;
		}
		if (object instanceof JSONObject) {
			return (T) JSON.parseObject(((JSONObject) object).toJSONString(), clazz);
		}
		if (object.getClass().equals(clazz)) {
			return (T) object;
		}
		if (object instanceof String) {
			return (T) JSON.parseObject(object.toString(), clazz);
		}
		return (T) JSON.parseObject(JSON.toJSONString(object), clazz);
	}
	/**
	 * 接收F7SelectedMessage
	 * @param context
	 */
	public static boolean receiveMessage(EmrDataQueryAnalysisPlugin plugin, IContext context) {
		try {
			//F7组件点击确定按钮的propertyChanged
			if (!"f7_propertychanged".equalsIgnoreCase(context.getOpKey())) {
				return false;
			}
			ModelExtendControlF7ItemValue f7ItemValue = convertToF7ItemValue(context.getData());
			if (f7ItemValue != null) {
				// The field's cached selection is replaced as a whole by the converted members.
				setMemberList(plugin, f7ItemValue.getFieldId(), f7Value2SelectedItem(plugin, f7ItemValue));
			}
			return true;
		} catch (KDBizException kdBizException) {
			throw kdBizException;
		} catch (Exception ex) {
			logger.error("FieldAreaHelper receiveMessage fail", ex);
			throw new KDBizException(ResManager.loadKDString("操作异常，请联系运维人员处理。", "FieldAreaHelper_1", "epm-emr-formplugin", new Object[0]));
		}
	}
	/**
	 * F7对象转换成AnalysisSelectedItem
	 * @param f7ItemValue
	 */
	protected static AnalysisSelectedItem f7Value2SelectedItem(EmrDataQueryAnalysisPlugin plugin, ModelExtendControlF7ItemValue f7ItemValue) {

		AnalysisSelectedItem fieldItem = new AnalysisSelectedItem();
		// An empty or null member list yields an item whose members are never set.
		if (CollectionUtils.isNotEmpty(f7ItemValue.getMembers())) {
			// The model cache, found from the header area's model id, is used only to turn each
			// member's view id into its view number.
			EpbsModelCache cache = EpbsModelCacheHelper.get(HeadAreaHelper.getModelId(plugin));
			List<EmrDefaultDimMember> members = new ArrayList<>(f7ItemValue.getMembers().size());
			for (MemberDisplayInfo mInfo : f7ItemValue.getMembers()) {
				EmrDefaultDimMember member = new EmrDefaultDimMember();
				// A null entry still adds an empty member, so the output list has as many entries
				// as the input.
				if (mInfo != null) {
					member.setId(mInfo.getId());
					member.setName(mInfo.getName());
					member.setNumber(mInfo.getNumber());
					member.setScope(mInfo.getRange());
					member.setViewId(mInfo.getViewId());
					member.setViewNumber(cache.getViewById(mInfo.getViewId()).getNumber());
				}
				members.add(member);
			}
			fieldItem.setMembers(members);
		}
		return fieldItem;
	}
}
