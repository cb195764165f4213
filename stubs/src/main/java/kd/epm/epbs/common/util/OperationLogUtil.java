// Stand-in for the maker's base-service module (kd.epm.epbs.common): writes the operation log (entity epbs_oplog: app, formid, opkey, opname, description, model, user, time, status).
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;

public class OperationLogUtil {

    /** The thread-cache key under which the last log entry of the request is kept for the trace log. */
    public static final String APP_LOG_INFO_CACHE = "OperationLogUtil_AppLogInfoCache";

    private static DynamicObject row(String appId, String formId, IOperationTypeInfo<?> op, Object desc, Object modelId, boolean ok) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_oplog");
        row.set("app", appId);
        row.set("formid", formId);
        row.set("opkey", op.getOpKey());
        row.set("opname", op.getNameString());
        row.set("description", String.valueOf(desc));
        row.set("model", LongUtil.toLong(modelId));
        row.set("user", UserUtils.getUserId());
        row.set("time", new Date());
        row.set("status", ok ? "1" : "0");
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(appId);
        info.setBizObjID(formId);
        info.setOpName(row.getString("opname"));
        info.setOpDescription(row.getString("description"));
        ThreadCache.put(APP_LOG_INFO_CACHE, info);
        return row;
    }

    /** desc is a text or a MultiLangEnumBridge; the model id may follow. */
    public static void writeLog(String appId, String formId, IOperationTypeInfo<?> op, Object desc, Object... modelId) {
        SaveServiceHelper.save(new DynamicObject[] {row(appId, formId, op, desc, modelId.length > 0 ? modelId[0] : null, true)});
    }

    /** A log row of the form, without an app; the model id may follow. */
    public static void writeLog(String formId, IOperationTypeInfo<?> op, Object desc, Object... modelId) {
        SaveServiceHelper.save(new DynamicObject[] {row(null, formId, op, desc, modelId.length > 0 ? modelId[0] : null, true)});
    }

    public static void writeFailLog(String formId, IOperationTypeInfo<?> op, Object desc) {
        SaveServiceHelper.save(new DynamicObject[] {row(null, formId, op, desc, null, false)});
    }

    /** One log row per description. */
    public static void batchWriteLog(String appId, String formId, IOperationTypeInfo<?> op, List<?> descs, Object modelId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object d : descs) {
            rows.add(row(appId, formId, op, d, modelId, true));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
