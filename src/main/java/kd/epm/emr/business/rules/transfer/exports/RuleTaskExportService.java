/*
 * Exports the requested rule tasks under the "ruletask" tag, but only those that belong to the
 * given model.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.transfer.TransferSupport;

/** Exports rule tasks (emr_rule_task_entity) of a model to a transfer file. */
public class RuleTaskExportService {
    public String export(Set<Long> taskIds, long modelId) {
        // Ids outside the model drop out here. If none is in the model, export returns an empty
        // string.
        Set<Long> ids = new java.util.LinkedHashSet<>();
        QueryServiceHelper.query(RuleTaskHelper.TASK_ENTITY, "id", new QFilter[]{new QFilter("id", "in", taskIds), new QFilter("model", "=", modelId)})
                .forEach(r -> ids.add(r.getLong("id")));
        return TransferSupport.export("ruletask", RuleTaskHelper.TASK_ENTITY, ids);
    }
}
