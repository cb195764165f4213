/*
 * Supplies the configuration-rule settings to the shared independent rule list built on
 * AbstractEmrIndependenceRuleListPlugin: the category filter, the category tree with its focused
 * node, the rule type, and the default and preset category. The base class calls these hooks.
 * afterSave copies extra data for each newly saved rule pair. The hyperlink hook passes the
 * focused row key to the form it opens. The tree focus is read once from the page cache and then
 * cleared.
 */
package kd.epm.emr.formplugin.rules;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class EmrConfigRuleListPlugin extends AbstractEmrIndependenceRuleListPlugin {
	
	@Override
	protected void afterSave(Map<Long, Long> source2Target) {
		super.afterSave(source2Target);
		// Both calls receive every source-to-target id pair, and all copyConfig calls finish
		// before any copyByLinkModelId call starts.
		source2Target.forEach(IntegratedModeUtils::copyConfig);
		source2Target.forEach(IntegratedModeUtils::copyByLinkModelId);
	}
	
	@Override
	protected QFilter[] getCategoryFilter() {
		QFilter qFilter = new QFilter("model", "=", getModelId())
				.and("domain", "=", this.getModel().getValue("domain_id"));
		// The "!" after the prefix limits categories to nodes below the systemConfigRule root,
		// unlike the tree filter further down.
		qFilter.and("longnumber","like","systemConfigRule!%");
		return new QFilter[] { qFilter };
	}
	
	@Override
	protected DynamicTreeContext getDynamicTreeContext() {
		DynamicTreeContext context = new DynamicTreeContext("emr_rule_category");
		
		String focusTreeId;
		// Focus order is a category id left in the page cache, then the focused tree node, then
		// the preset config-rule node; e.g. a cached "123" focuses node 123 even while another
		// node is focused.
		String newCategoryId = (String) this.getPageCache().get("cache_focuscategoryid");
		if (StringUtils.isNotEmpty(newCategoryId)) {
			focusTreeId = newCategoryId;
		} else {
			Map<String, Object> focusNode = this.getFocusCategoryNode();
			if (focusNode == null || focusNode.get("id") == null) {
				focusTreeId = EmrRuleConstant.INDEPENDENT_CATEGORY_CONFIGRULE_NODE + "";
			} else {
				focusTreeId = focusNode.get("id").toString();
			}
		}
		context.setFocusTreeId(focusTreeId);
		// Cleared after reading so a later tree rebuild falls back to the focused node instead of
		// reusing the cached id.
		this.getPageCache().remove("cache_focuscategoryid");
		
		// Rows stored with model or domain 0 are listed alongside the current model and domain,
		// and "systemConfigRule%" without "!" also matches the root node itself.
		QFilter qFilter = new QFilter("model", "in", Arrays.asList(0L, this.getModel().getValue("model_id")))
				.and(new QFilter("domain", "in", Arrays.asList(0L, this.getModel().getValue("domain_id"))));
		qFilter.and(new QFilter("longnumber", "like", "systemConfigRule%"));
		
		context.setqFilters(qFilter.toArray());
		context.setOrderby("sequence,createtime");
		
		return context;
	}
	
	@Override
	protected void beforeBillListHyperLinkClickShowForm(FormShowParameter formShowParameter, DynamicObject
			rule) {
		super.beforeBillListHyperLinkClickShowForm(formShowParameter, rule);
		// LongUtil.toLong converts the focused row's primary key before it is passed on as the
		// datamodel parameter.
		formShowParameter.setCustomParam("datamodel", LongUtil.toLong(this.getFocusRowPkId()));
	}
	
	@Override
	protected boolean isPresetCategory() {
		// A null or non-numeric selected id makes Long.parseLong throw NumberFormatException; only
		// the config-rule node counts as preset.
		long selectCategoryId = Long.parseLong(getSelectCategoryId());
		if (selectCategoryId == EmrRuleConstant.INDEPENDENT_CATEGORY_CONFIGRULE_NODE) return true;
		return false;
	}
	
	@Override
	protected RuleTypeEnum getRuleTypeEnum() {
		return RuleTypeEnum.CONFIG_CONFIGRULE;
	}

	@Override
	protected Long getDefaultCategoryId() {
		return EmrRuleConstant.INDEPENDENT_CATEGORY_CONFIGRULE_NODE;
	}
	
	@Override
	protected IDataModel getModel() {
		return super.getModel();
	}

	@Override
	protected Object getFocusRowPkId() {
		return super.getFocusRowPkId();
	}
}
