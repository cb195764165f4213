/*
 * Central data access for rule tasks. It finds running tasks through their logs, finds tasks that
 * reference given ids, checks number uniqueness, switches status, formats lock messages, and saves
 * a whole RuleTaskEntity by rebuilding its entries. The stop methods share an in-memory set of log
 * ids, so one thread can flag a run with setStop and another can see the flag through isStop until
 * removeStop clears it.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;

/** Reads and writes rule tasks (emr_rule_task_entity) and their run logs (emr_rule_task_log). */
public class RuleTaskHelper {
    public static final String TASK_ENTITY = "emr_rule_task_entity";
    public static final String LOG_ENTITY = "emr_rule_task_log";
    /** Log ids whose run was asked to stop. */
    private static final Set<Long> STOPS = ConcurrentHashMap.newKeySet();

    public static boolean isTaskRunning(Long taskId) {
        // Any run log still in the running status marks the task as running.
        return !getRunningTaskIds(java.util.Collections.singleton(taskId)).isEmpty();
    }

    /** Tasks among the ids with a run log still in the running status. */
    public static Set<Long> getRunningTaskIds(Set<Long> taskIds) {
        Set<Long> ids = new HashSet<>();
        // Null or empty input returns an empty set without querying.
        if (taskIds == null || taskIds.isEmpty()) {
            return ids;
        }
        DynamicObjectCollection logs = QueryServiceHelper.query(LOG_ENTITY, "ruletask", new QFilter[]{
                new QFilter("ruletask", "in", taskIds), new QFilter("status", "=", RuleTaskRunningStatusEnum.RUNNING.getStatus())});
        for (DynamicObject log : logs) {
            // Several running logs of one task collapse into a single id.
            ids.add(log.getLong("ruletask"));
        }
        return ids;
    }

    /** For each id, the other tasks whose references (rules, sub tasks) name it. */
    public static Map<Long, List<DynamicObject>> getRefTaskDynsMap(Collection<Long> refIds) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        if (refIds == null || refIds.isEmpty()) {
            return map;
        }
        // Every task is loaded with its refentry and scanned in memory; the filter list is empty.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK_ENTITY, "id,number,name,refentry", new QFilter[0]);
        for (DynamicObject task : tasks) {
            for (DynamicObject ref : task.getDynamicObjectCollection("refentry")) {
                long refId = ref.getLong("refid");
                // A task's reference to its own id is ignored. For refIds {7}, task 7 naming 7 is
                // skipped, while task 9 naming 7 is listed under key 7.
                if (refIds.contains(refId) && refId != task.getLong("id")) {
                    List<DynamicObject> list = map.computeIfAbsent(refId, k -> new ArrayList<>());
                    // Keeps a task listed once when several of its ref rows name the same id.
                    if (!list.contains(task)) {
                        list.add(task);
                    }
                }
            }
        }
        return map;
    }

    /** True when another task of the domain already has the number. */
    public static boolean checkExistNum(Long domainId, String number, Long excludeId) {
        QFilter filter = new QFilter("domain", "=", domainId).and("number", "=", number);
        // Passing the edited task's own id keeps it from matching itself. Null checks every task
        // in the domain.
        if (excludeId != null) {
            filter.and("id", "!=", excludeId);
        }
        return QueryServiceHelper.exists(TASK_ENTITY, new QFilter[]{filter});
    }

    public static void updateStatus(Set<Long> taskIds, RuleStatusEnum status) {
        // All tasks are loaded, stamped with the new status and modify time, and saved in one
        // call.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK_ENTITY, "id,status,modifytime", new QFilter[]{new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            task.set("status", status.getStatus());
            task.set("modifytime", new Date());
        }
        SaveServiceHelper.save(tasks);
    }

    /** Adds a line per task locked by another user. */
    public static void buildMutexMessage(Map<String, MutexLockDataInfo> mutexDataInfoMap, Map<Long, DynamicObject> taskMap, StringBuilder sb, String failText) {
        for (Map.Entry<String, MutexLockDataInfo> e : mutexDataInfoMap.entrySet()) {
            // Lock keys are task ids as decimal text, as generateMutexKey makes them. A task
            // missing from taskMap still gets a line, with an empty number and name.
            DynamicObject task = taskMap.get(Long.valueOf(e.getKey()));
            // The localized pattern takes the number, the name, the locking user's id and
            // failText, in that order.
            sb.append(ResManager.loadKDString("%1$s_%2$s：被用户%3$s锁定，%4$s。", "RuleTaskHelper_1", "epm-emr-business",
                    task == null ? "" : task.getString("number"), task == null ? "" : task.getString("name"), e.getValue().getUserId(), failText));
            sb.append("\n");
        }
    }

    /** Stores the task with its nodes, relations, parameters and references; returns its id. */
    public static long saveTaskEntity(RuleTaskEntity entity) {
        // A null id, or an id with no stored task, leads to a new object.
        DynamicObject task = entity.getId() == null ? null : BusinessDataServiceHelper.loadSingle(entity.getId(), TASK_ENTITY);
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
            if (entity.getId() != null) {
                // A given id is kept for the new task, so the returned id equals entity.getId().
                task.set("id", entity.getId());
            }
            // Status, source type, creator and create time are set only on creation; updates keep
            // the stored values.
            task.set("status", StatusEnum.ENABLE.getCode());
            task.set("sourcetype", "2");
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("createtime", new Date());
        }
        task.set("model", entity.getModel());
        task.set("domain", entity.getDomain());
        task.set("number", entity.getNumber());
        task.set("name", entity.getName());
        task.set("description", entity.getDescription());
        task.set("mergetype", entity.getMergeType());
        task.set("flowstyle", entity.getFlowStyle());
        task.set("modifytime", new Date());
        DynamicObjectCollection nodes = task.getDynamicObjectCollection("ruleentry");
        // Each entry is cleared and rebuilt from the entity, so rows absent from the entity's
        // lists are dropped. Every list must be non-null.
        nodes.clear();
        int seq = 1;
        for (RuleTaskNode node : entity.getRuleTaskNodeList()) {
            DynamicObject row = nodes.addNew();
            row.set("id", node.getId());
            // A node without a seq takes its 1-based position. The third node gets 3 even if
            // earlier nodes carried their own seq.
            row.set("seq", node.getSeq() == null ? seq : node.getSeq());
            row.set("nodetype", node.getNodeType());
            row.set("name", node.getName());
            row.set("number", node.getNumber());
            row.set("description", node.getDescription());
            DynamicObjectCollection details = row.getDynamicObjectCollection("nodedetail");
            for (RuleTaskNodeDetail detail : node.getDetail()) {
                DynamicObject d = details.addNew();
                d.set("nodedata", detail.getNodeData());
                // The property is stored as JSON text, which generateNodeByDbDyn hands back as
                // node content.
                d.set("property", detail.getProperty() == null ? null : JSON.toJSONString(detail.getProperty()));
            }
            seq++;
        }
        DynamicObjectCollection relations = task.getDynamicObjectCollection("flownoderelation");
        relations.clear();
        for (RuleTaskNodeRelation relation : entity.getRuleTaskNodeRelationList()) {
            DynamicObject row = relations.addNew();
            row.set("sourcenode", relation.getSourceNode());
            row.set("targetnode", relation.getTargetNode());
            row.set("condition", relation.getCondition() == null ? null : JSON.toJSONString(relation.getCondition()));
        }
        DynamicObjectCollection params = task.getDynamicObjectCollection("paramentry");
        params.clear();
        for (RuleTaskParam param : entity.getRuleTaskParamList()) {
            DynamicObject row = params.addNew();
            row.set("dimension", param.getDimension());
            // A null member or member scope is stored as 0, not null.
            row.set("member", param.getMember() == null ? 0L : param.getMember());
            row.set("memberscope", param.getMemberScope() == null ? 0 : param.getMemberScope());
            row.set("require", param.isRequire());
        }
        DynamicObjectCollection refs = task.getDynamicObjectCollection("refentry");
        refs.clear();
        for (RuleTaskRef ref : entity.getRuleTaskRefList()) {
            DynamicObject row = refs.addNew();
            row.set("reftype", ref.getRefType());
            row.set("refid", ref.getRefId());
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        // The id is read back from the saved object, not from the entity.
        return task.getLong("id");
    }

    public static void setStop(Long logId) {
        // Entries stay until removeStop and live only in this process's memory.
        STOPS.add(logId);
    }

    public static boolean isStop(Long logId) {
        return STOPS.contains(logId);
    }

    public static void removeStop(Long logId) {
        STOPS.remove(logId);
    }
}
