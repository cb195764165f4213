/*
 * Dialog that moves a set of rules into another category. When the form is created it lists the
 * rules passed in the "moverule" parameter and copies the ruletype, model and domain parameters
 * into the page cache. The target-category F7 reads those values back to offer only categories of
 * that model, domain and rule type. On OK the rules are loaded from emr_rule_entity, given the new
 * category, stamped with modifier and time, saved and logged. The dialog then closes whether
 * saving succeeded or failed.
 */
package kd.epm.emr.formplugin.rules;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.rules.articulationcheck.enums.EmrOperationTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.util.LongUtil;

public class EmrMoveRulePlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {
	
	private static final Log LOG = LogFactory.getLog(EmrMoveRulePlugin.class);
	/**
	 * Custom parameter keys copied into the page cache; queryTargetCategory reads the same keys
	 * back.
	 */
	public static final String[] CACHE_CUSTOMPARAMS = new String[]{"ruletype", "model", "domain"};
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btn_ok", "btn_cancel"});
		this.addF7SelectListener(this, "targetcategory");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Expects an array of objects with id, number, name and category fields, one for each rule
		// to move.
		JSONArray jsonArray = (JSONArray) getView().getFormShowParameter().getCustomParam("moverule");
		fillEntryEntity(jsonArray);
		cacheCustomParam();
	}
	
	/**
	 * 缓存自定义参数值，+F7筛选框过滤
	 */
	private void cacheCustomParam() {
		for (String key : CACHE_CUSTOMPARAMS) {
			Object customParam = getView().getFormShowParameter().getCustomParam(key);
			// Missing parameters are skipped, so the later page-cache lookup gets null for that
			// key.
			if (customParam == null) continue;
			String value = customParam.toString();
			getPageCache().put(key, value);
		}
	}
	
	private void fillEntryEntity(JSONArray jsonArray) {
		// Existing rows are removed first so the grid holds exactly one row per array element; row
		// i takes element i, and an empty array leaves the grid empty.
		getModel().deleteEntryData("entryentity");
		getModel().batchCreateNewEntryRow("entryentity", jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			getModel().setValue("ruleid",jsonObject.getLong("id"),i);
			getModel().setValue("rulenumber",jsonObject.get("number"),i);
			getModel().setValue("rulename",jsonObject.get("name"),i);
			getModel().setValue("rulecategory",jsonObject.get("category"),i);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Control) {
			String key = ((Control) source).getKey();
			if ("btn_ok".equals(key)) {
				// Without a target category the move stops here and the dialog stays open.
				if (getModel().getValue("targetcategory") == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择目标分类。", "EmrMoveRulePlugin_3", "epm-emr-formplugin", new Object[0]));
					return;
				}
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
				// Ids come from the grid rows, which fillEntryEntity filled from the "moverule"
				// parameter.
				List<Long> ruleIds = entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("ruleid")).collect(Collectors.toList());
				modifyRuleCategory(ruleIds, getModel().getValue("targetcategory_id"));
				// Reached after a handled failure as well as after success, because
				// modifyRuleCategory catches any exception from saving.
				getView().close();
			}
		}
	}
	
	private void modifyRuleCategory(List<Long> ruleIds, Object targetcategoryId) {
		// Loads all selected rules in one call; each gets the target category, the current user as
		// modifier and the time from TimeServiceHelper.now.
		DynamicObject[] load = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("emr_rule_entity"));
		for (DynamicObject dynamicObject : load) {
			dynamicObject.set("rulecategory", targetcategoryId);
			dynamicObject.set("modifier", RequestContext.getOrCreate().getCurrUserId());
			dynamicObject.set("modifytime", TimeServiceHelper.now());
		}
		try {
			SaveServiceHelper.save(load);
			// A null message records the move as successful; on failure the exception message is
			// logged instead, after the error notification.
			writeLog(EmrOperationTypeEnum.MOVE_RULE, null);
		} catch (Exception e){
			LOG.error("移动业务规则失败",e);
			this.getView().showErrorNotification(ResManager.loadKDString("移动业务规则失败，请查看操作日志。", "EmrMoveRulePlugin_2", "epm-emr-formplugin", new Object[0]));
			writeLog(EmrOperationTypeEnum.MOVE_RULE, new MultiLangEnumBridge(e.getMessage()));
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		QFilter qFilter = queryTargetCategory();
		// The filter is rebuilt from the cached parameters each time the F7 opens.
		beforeF7SelectEvent.addCustomQFilter(qFilter);
		FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter){
			ListShowParameter listShowParameter=(ListShowParameter)formShowParameter;
			// Applies only when the F7 opens as a list, ordering categories by their sequence.
			listShowParameter.getListFilterParameter().setOrderBy("sequence");
		}
	}
	
	private QFilter queryTargetCategory() {
		Long modelId = LongUtil.toLong(this.getPageCache().get("model"));
		Long domainId = LongUtil.toLong(this.getPageCache().get("domain"));
		String ruleType = this.getPageCache().get("ruletype");
		RuleTypeEnum enumFromValue = RuleTypeEnum.getEnumFromValue(ruleType);
		QFilter qFilter = new QFilter("model", "=", modelId)
				.and("domain", "=", domainId);
		// A missing or unknown rule type adds "1 = 0", a condition no row meets, so the F7 shows
		// no categories; the default branch does the same.
		if (Objects.isNull(enumFromValue)) {
			log.info("enumFromValue is null. ruleType="+ruleType);
			qFilter.and("1", "=", 0);
			return qFilter;
		}
		switch (enumFromValue) {
			// Script rules may go under the customRoot or systemRoot branch of systemCustomRule,
			// and categories whose number is in RULE_PRESET_CATEGORY are also offered.
			case SCRIPT:
				QFilter scriptQfilter = new QFilter("longnumber","like","systemCustomRule!customRoot!%").or
						("longnumber","like","systemCustomRule!systemRoot!%");
				qFilter.and(scriptQfilter).or("number","in",EmrRuleConstant.RULE_PRESET_CATEGORY);
				break;
			case CONFIG_SHARE:
				qFilter.and("longnumber","like","systemShareAllocate!%");
				break;
			case CONFIG_DERIVATION:
				qFilter.and("longnumber","like","systemDerivation!%");
				break;
			case CONFIG_PCCALC:
				qFilter.and("longnumber","like","systemPcCalc!%");
				break;
			case CONFIG_CAL:
				// The inner % lets any path sit between systemRoot! and systemCalc!; e.g.
				// systemCustomRule!systemRoot!a!systemCalc!b matches.
				qFilter.and("longnumber","like","systemCustomRule!systemRoot!%systemCalc!%");
				break;
			case CONFIG_CONFIGRULE:
				qFilter.and("longnumber","like","systemConfigRule!%");
				break;
			default:
				qFilter.and("1", "=", 0);
				break;
		}
		return qFilter;
	}
}
