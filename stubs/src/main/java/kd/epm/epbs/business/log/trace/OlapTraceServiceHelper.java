// Stand-in for the maker's base-service module (kd.epm.epbs.business.log.trace): records who wrote data and why, beside the data written.
package kd.epm.epbs.business.log.trace;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Each call stores a row of epbs_olaptrace. */
public class OlapTraceServiceHelper {
    public static void setTraceLog(AppLogInfo logInfo) {
        save("log", logInfo.getBizObjID(), logInfo.getOpName() + ": " + logInfo.getOpDescription());
    }

    public static void setTraceOpInfo(Enum<?> event, Object objectId, String number) {
        save(event.name(), objectId == null ? null : objectId.toString(), number);
    }

    private static void save(String event, String object, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_olaptrace");
        row.set("event", event);
        row.set("object", object);
        row.set("number", number);
        row.set("user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
