// Stand-in for the maker's base-service module (kd.epm.epbs.common): records that a user may download a file (entity epbs_downloadauth).
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DownFileUtil {

    /** Keeps who may download the URL: the user, model, app, form and permission item. */
    public static void authorizedDownLoadFileUrl(String url, Object modelId, String appId, String formId, String permItemId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_downloadauth");
        row.set("url", url);
        row.set("user", UserUtils.getUserId());
        row.set("model", LongUtil.toLong(modelId));
        row.set("appid", appId);
        row.set("formid", formId);
        row.set("permitem", permItemId);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
