// Stand-in for the maker's base-service module (kd.epm.epbs.common): runs registered upgrades once per app.
package kd.epm.epbs.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ReflectUtils;
import standin.Trace;

/**
 * Upgrades are registered in the store as rows of epbs_upgrade (number = key, taskclass = an AbstractTask class); each
 * run is remembered as a row of epbs_upgradelog (appid, key, time, success, message), so it runs once per app.
 */
public class UpgradeServiceHelper {

    public static void batchExcuteUpgradeByAppHome(String appId, List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        List<String> ran = new ArrayList<>();
        List<String> skipped = new ArrayList<>(keys);
        for (DynamicObject reg : QueryServiceHelper.query("epbs_upgrade", "id,number,taskclass",
                new QFilter[] {new QFilter("number", "in", keys)})) {
            String key = reg.getString("number");
            if (QueryServiceHelper.exists("epbs_upgradelog",
                    new QFilter[] {new QFilter("appid", "=", appId), new QFilter("key", "=", key)})) {
                continue;
            }
            skipped.remove(key);
            ran.add(key);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_upgradelog");
            log.set("appid", appId);
            log.set("key", key);
            log.set("time", new Date());
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("appId", appId);
                params.put("key", key);
                ((AbstractTask) ReflectUtils.newInstance(reg.getString("taskclass"))).execute(RequestContext.get(), params);
                log.set("success", true);
            } catch (Exception e) {
                log.set("success", false);
                log.set("message", String.valueOf(e.getMessage()));
            }
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
        Trace.add("upgrade", "appId", appId, "ran", ran, "notRegisteredOrDone", skipped);
    }
}
