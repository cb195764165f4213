/*
 * Imports share factors without any skip mode. Each item is matched by number in the model and
 * domain, overwritten or created, filled and saved. Failures are caught per item, so one bad
 * factor does not stop the rest. The result lists each factor's number and name, either as a
 * success or with its error message.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.transfer.TransferSupport;
import kd.epm.emr.common.model.transfer.ShareFactorImportResult;

/** Imports share factors from a transfer file into a model and domain; a factor whose number the domain has is overwritten. */
public class ShareFactorImportService {

    public ShareFactorImportResult importFactors(String fileData, long modelId, long domainId) {
        ShareFactorImportResult result = new ShareFactorImportResult();
        for (JSONObject item : TransferSupport.items(fileData, "sharefactor")) {
            String number = item.getString("number");
            // Any runtime failure from the lookup, fill or save lands in the catch. A failure in
            // items() happens before the loop, so it is not caught and aborts the whole import.
            try {
                DynamicObject factor = BusinessDataServiceHelper.loadSingle("emr_sharefactor_entity", "id",
                        new QFilter[]{new QFilter("model", "=", modelId), new QFilter("domain", "=", domainId), new QFilter("number", "=", number)});
                if (factor == null) {
                    factor = BusinessDataServiceHelper.newDynamicObject("emr_sharefactor_entity");
                    factor.set("createtime", new Date());
                }
                TransferSupport.fill(factor, item, TransferSupport.idMap());
                factor.set("model", modelId);
                factor.set("domain", domainId);
                factor.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{factor});
                result.addSuccess(number, item.getString("name"));
            } catch (RuntimeException e) {
                result.addFail(number, item.getString("name"), e.getMessage());
            }
        }
        return result;
    }
}
