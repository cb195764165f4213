/*
 * Delegates to RuleImportService.importRows with the "sharerule" tag and a fresh result. Skipped
 * numbers are therefore listed with a message, and added and updated rules are counted.
 */
package kd.epm.emr.business.rules.transfer.imports;

import kd.epm.epbs.common.enums.ImportEnum;

/** Imports share rules from a transfer file into a model, domain and category. */
public class ShareRuleImportService {

    /** Adds (and in add-and-update mode overwrites) the share rules of the file; rules not imported are listed with the reason. */
    public ShareRuleImportResult importRules(String fileData, long modelId, long domainId, String categoryId, ImportEnum mode) {
        ShareRuleImportResult result = new ShareRuleImportResult();
        RuleImportService.importRows("sharerule", fileData, modelId, domainId, categoryId, mode, result);
        return result;
    }
}
