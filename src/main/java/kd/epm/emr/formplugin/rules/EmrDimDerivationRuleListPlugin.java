/*
 * Supplies dimension-derivation settings to the shared independent rule list: categories under
 * systemDerivation, a category tree focused on a cached, focused or default node, the
 * CONFIG_DERIVATION rule type, and CATEGORY_DERIVATION_NODE as both default and preset category.
 * The base class drives these hooks.
 */
package kd.epm.emr.formplugin.rules;

import java.util.Arrays;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.StringUtils;

public class EmrDimDerivationRuleListPlugin extends AbstractEmrIndependenceRuleListPlugin {
	
	@Override
	protected QFilter[] getCategoryFilter() {
		QFilter qFilter = new QFilter("model", "=", getModelId())
				.and("domain", "=", this.getModel().getValue("domain_id"));
		// The "!" keeps only descendants of the systemDerivation root within the current model and
		// domain.
		qFilter.and("longnumber","like","systemDerivation!%");
		return new QFilter[] { qFilter };
	}
	
	@Override
	protected DynamicTreeContext getDynamicTreeContext() {
		DynamicTreeContext context = new DynamicTreeContext("emr_rule_category");
		
		String focusTreeId;
		// A cached category id takes priority and is removed right after, so it applies to a
		// single tree build; otherwise the focused node is used, or the derivation node if none is
		// focused.
		String newCategoryId = (String) this.getPageCache().get("cache_focuscategoryid");
		if (StringUtils.isNotEmpty(newCategoryId)) {
			focusTreeId = newCategoryId;
		} else {
			Map<String, Object> focusNode = this.getFocusCategoryNode();
			if (focusNode == null || focusNode.get("id") == null) {
				focusTreeId = EmrRuleConstant.CATEGORY_DERIVATION_NODE+ "";
			} else {
				focusTreeId = focusNode.get("id").toString();
			}
		}
		context.setFocusTreeId(focusTreeId);
		this.getPageCache().remove("cache_focuscategoryid");
		
		// Includes rows stored with model or domain 0, and the prefix without "!" also matches the
		// systemDerivation root, while getCategoryFilter only takes its descendants.
		QFilter qFilter = new QFilter("model", "in", Arrays.asList(0L, this.getModel().getValue("model_id")))
				.and(new QFilter("domain", "in", Arrays.asList(0L, this.getModel().getValue("domain_id"))));
		qFilter.and(new QFilter("longnumber", "like", "systemDerivation%"));
		
		context.setqFilters(qFilter.toArray());
		context.setOrderby("sequence,createtime");
		
		return context;
	}
	
	@Override
	protected boolean isPresetCategory() {
		// Only the derivation node counts as preset, and parseLong throws NumberFormatException on
		// a null or non-numeric selection.
		long selectCategoryId = Long.parseLong(getSelectCategoryId());
		if (selectCategoryId == EmrRuleConstant.CATEGORY_DERIVATION_NODE) return true;
		return false;
	}
	
	@Override
	protected RuleTypeEnum getRuleTypeEnum() {
		return RuleTypeEnum.CONFIG_DERIVATION;
	}

	@Override
	protected Long getDefaultCategoryId() {
		return EmrRuleConstant.CATEGORY_DERIVATION_NODE;
	}
	
}
