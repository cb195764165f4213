// Stand-in for the host platform (kd.bos): applications, from the store's rows of bos_devportal_bizapp (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    /** The app with that number or id; an app not stored has its number as its id. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        DynamicObjectCollection rows = Store.get().query("bos_devportal_bizapp", "id,number",
                new QFilter[] {new QFilter("number", "=", appNumberOrId).or("id", "=", appNumberOrId)}, null, 1);
        if (rows.isEmpty()) {
            return new AppInfo(appNumberOrId, appNumberOrId);
        }
        DynamicObject r = rows.get(0);
        return new AppInfo(r.getString("id"), r.getString("number"));
    }
}
