/*
 * Closes rule task runs by loading their log rows, stamping each with the outcome of an
 * EpbsOperationResult and the current end time, and saving them all in one call.
 */
package kd.epm.emr.business.rules.ruletask.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** Writes the run logs of rule tasks (emr_rule_task_log). */
public class RuleTaskDataServiceImpl {
    /**
     * Shared instance; the class holds no other fields, so one object serves every caller.
     */
    private static final RuleTaskDataServiceImpl INSTANCE = new RuleTaskDataServiceImpl();

    public static RuleTaskDataServiceImpl getInstance() {
        return INSTANCE;
    }

    /** Sets result (success), message and status (the result's data) of the logs. */
    public void updateLog(List<Long> logIds, EpbsOperationResult<String> result) {
        // Only the fields written below are loaded, and ids with no log row are simply absent from
        // the array.
        DynamicObject[] logs = BusinessDataServiceHelper.load(RuleTaskHelper.LOG_ENTITY, "id,result,message,status,endtime", new QFilter[]{new QFilter("id", "in", logIds)});
        for (DynamicObject log : logs) {
            log.set("result", result.isSuccess());
            log.set("message", result.getMsg());
            log.set("status", result.getData());
            log.set("endtime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
