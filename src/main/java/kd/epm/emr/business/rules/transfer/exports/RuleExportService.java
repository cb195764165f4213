/*
 * Writes the given rule ids under the "rule" type tag through TransferSupport.export, which
 * returns an empty string when no rule matches.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.util.Set;

import kd.epm.emr.business.rules.transfer.TransferSupport;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;

/** Exports business rules (emr_rule_entity) to a transfer file. */
public class RuleExportService {
    public String export(Set<Long> ruleIds) {
        return TransferSupport.export("rule", RuleSaveHelper.RULE_ENTITY, ruleIds);
    }
}
