/*
 * Exports rule rows under the "sharerule" tag. The ids are passed on unfiltered, so the rule type
 * is not checked here.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.util.Set;

import kd.epm.emr.business.rules.transfer.TransferSupport;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;

/** Exports share rules (emr_rule_entity rows of the share type) to a transfer file. */
public class ShareRuleExportService {
    public String export(Set<Long> ruleIds) {
        return TransferSupport.export("sharerule", RuleSaveHelper.RULE_ENTITY, ruleIds);
    }
}
