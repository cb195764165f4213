/*
 * Imports rule tasks one by one. Each item is matched by number in the domain and filled with
 * fresh entry ids, which are recorded in a per-task map. Every place that still holds an old entry
 * id is then rewritten through that map before saving: container node details, flow node relations
 * and the task style.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.transfer.TransferSupport;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.epbs.common.enums.ImportEnum;

/** Imports rule tasks from a transfer file into a model and domain; the flow nodes get new ids. */
public class RuleTaskImportService {

    /** Adds the tasks of the file (a number the domain has is overwritten only in add-and-update mode); returns how many were written. */
    public int importTasks(String fileData, long modelId, long domainId, ImportEnum mode) {
        int count = 0;
        for (JSONObject item : TransferSupport.items(fileData, "ruletask")) {
            String number = item.getString("number");
            DynamicObject task = BusinessDataServiceHelper.loadSingle(RuleTaskHelper.TASK_ENTITY, "id", new QFilter[]{
                    new QFilter("domain", "=", domainId), new QFilter("number", "=", number)});
            // Outside add-and-update mode, existing tasks are skipped silently and not counted.
            if (task != null && mode != ImportEnum.IMPORTTYPE_ADDANDUPADTA) {
                continue;
            }
            if (task == null) {
                task = BusinessDataServiceHelper.newDynamicObject(RuleTaskHelper.TASK_ENTITY);
                task.set("createtime", new Date());
            }
            // fill must populate the map before the rewrites below read it. A map per task keeps
            // one task's ids out of another's.
            Map<Long, Long> idMap = TransferSupport.idMap();
            TransferSupport.fill(task, item, idMap);
            for (DynamicObject node : task.getDynamicObjectCollection("ruleentry")) {
                if (RuleTaskNodeTypeEnum.CONTAINER.getType().equals(node.getString("nodetype"))) {
                    RuleImportHelper.replaceRuleDetailId(node, idMap);
                }
            }
            for (DynamicObject relation : task.getDynamicObjectCollection("flownoderelation")) {
                // A relation end with no entry in the map keeps its old value. For example, source
                // 11 mapped to 90 with target 12 unmapped gives 90 and 12.
                long source = relation.getLong("sourcenode");
                long target = relation.getLong("targetnode");
                relation.set("sourcenode", idMap.getOrDefault(source, source));
                relation.set("targetnode", idMap.getOrDefault(target, target));
            }
            RuleImportHelper.replaceTaskStyle(task, idMap);
            // Set after fill so the file's model and domain are replaced.
            task.set("model", modelId);
            task.set("domain", domainId);
            task.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
            count++;
        }
        return count;
    }
}
