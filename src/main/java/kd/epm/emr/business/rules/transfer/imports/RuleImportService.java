/*
 * Imports rows of the rule entity from a transfer file one item at a time. Each item is matched by
 * number within the target model and domain, then skipped, created or overwritten, filled from its
 * JSON and saved. importRows is shared with share rule import, which differs only in the type tag
 * and an optional result that records outcomes.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.transfer.TransferSupport;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.epbs.common.enums.ImportEnum;

/** Imports business rules from a transfer file into a model, domain and category. */
public class RuleImportService {

    /**
     * Adds the rules of the file; a rule whose number the domain already has is overwritten in
     * add-and-update mode and left as it is otherwise. Returns how many rules were written.
     */
    public int importRules(String fileData, long modelId, long domainId, String categoryId, ImportEnum mode) {
        return importRows("rule", fileData, modelId, domainId, categoryId, mode, null);
    }

    static int importRows(String type, String fileData, long modelId, long domainId, String categoryId, ImportEnum mode, ShareRuleImportResult result) {
        int count = 0;
        for (JSONObject item : TransferSupport.items(fileData, type)) {
            String number = item.getString("number");
            DynamicObject row = BusinessDataServiceHelper.loadSingle(RuleSaveHelper.RULE_ENTITY, "id", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("domain", "=", domainId), new QFilter("number", "=", number)});
            boolean isNew = row == null;
            // Outside add-and-update mode, an existing number is skipped. The skip is recorded
            // only when a result is given, so plain rule import neither counts nor reports it.
            if (!isNew && mode != ImportEnum.IMPORTTYPE_ADDANDUPADTA) {
                if (result != null) {
                    result.getFailedMessages().add(String.format("%s：编码已存在，未导入。", number));
                }
                continue;
            }
            if (isNew) {
                row = BusinessDataServiceHelper.newDynamicObject(RuleSaveHelper.RULE_ENTITY);
                // fill runs after this step, so a createtime carried in the item replaces this
                // value.
                row.set("createtime", new Date());
            }
            // A fresh map per item gives entry rows new ids that are never shared across items.
            TransferSupport.fill(row, item, TransferSupport.idMap());
            // Model and domain are set after fill, so the file's own values never take effect.
            row.set("model", modelId);
            row.set("domain", domainId);
            // A category id that is null or not all digits leaves the category as fill or the
            // stored row left it.
            if (categoryId != null && categoryId.matches("\\d+")) {
                row.set("rulecategory", Long.valueOf(categoryId));
            }
            row.set("modifytime", new Date());
            // Each row is saved on its own. A failure partway leaves earlier rows saved and throws
            // out of the loop.
            SaveServiceHelper.save(new DynamicObject[]{row});
            if (result != null) {
                result.addOne(number, isNew);
            }
            count++;
        }
        return count;
    }
}
