// Stand-in for the maker's data platform (kd.epm.epdm.business.etl): starts an ETL task (in memory: a running record is stored).
package kd.epm.epdm.business.etl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/** A start is a row of epdm_etl_running_status (task, params, status, state, starttime, creater). */
public class EtlRunningConfigService {
    public RunningStatus setRunningParams(RunningConfig conf) {
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "id,status", new QFilter[]{new QFilter("id", "=", conf.getTaskId())});
        if (task == null) {
            return new RunningStatus(404, "task " + conf.getTaskId() + " not found");
        }
        if (QueryServiceHelper.exists("epdm_etl_running_status", new QFilter[]{new QFilter("task", "=", conf.getTaskId()),
                new QFilter("status", "=", ETLStatusEnum.RUN_R.getNumber())})) {
            return new RunningStatus(409, "task " + conf.getTaskId() + " is running");
        }
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        run.set("task", conf.getTaskId());
        run.set("params", conf.getParams());
        run.set("status", ETLStatusEnum.RUN_R.getNumber());
        run.set("state", ETLStatusEnum.RUN_R.getNumber());
        run.set("starttime", new Date());
        run.set("creater", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{run});
        return new RunningStatus(200, "OK");
    }
}
