/*
 * Reads the emr_report_publish rows that put templates on menus and builds the texts shown for
 * them in the list. getTemplateIds turns one row's template entry into ids. The route display
 * turns cloud, app and menu ids into names joined by "/", looking clouds and apps up by entity and
 * menus through the app's menu definition. getPublishSourceDisp names the page a publish came
 * from.
 */
package kd.epm.emr.business.workbench.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * Reports published as menus (emr_report_publish: the route cloud / app / menu / second menu, the
 * source page and the entry temps_entryentiry of templates).
 */
public class PublishedMenuHelper {

    public static final String ENTITY = "emr_report_publish";

    private PublishedMenuHelper() {
    }

    /** The templates a published menu opens, in entry order. */
    public static List<Long> getTemplateIds(Long publishId) {
        // A null id or a missing row gives an empty list.
        List<Long> ids = new ArrayList<>();
        DynamicObject row = publishId == null ? null : BusinessDataServiceHelper.loadSingle(publishId, ENTITY);
        if (row != null) {
            for (DynamicObject e : row.getDynamicObjectCollection("temps_entryentiry")) {
                Object t = e.get("tempbase");
                // tempbase may come back as a loaded reference or as a bare id, so both forms are
                // handled.
                long id = t instanceof DynamicObject ? ((DynamicObject) t).getLong("id") : e.getLong("tempbase");
                // An entry with no template gives 0 and is skipped.
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The route as returned by the menu chooser: keys cloudid, appid, menuid, menuid2. */
    public static String getPublishRouteDisplay(Map<String, Object> route) {
        // Values of any type are turned to text before the string overload handles them.
        return getPublishRouteDisplay(str(route.get("cloudid")), str(route.get("appid")), str(route.get("menuid")), str(route.get("menuid2")));
    }

    private static String str(Object o) {
        // Keeps null as null, so isEmpty treats a missing key as not given.
        return o == null ? null : o.toString();
    }

    /** The names along the route, "cloud/app/menu/second menu"; a part not given ends it, one not found shows its id. */
    public static String getPublishRouteDisplay(String cloudId, String appId, String menuId, String menuId2) {
        StringJoiner joiner = new StringJoiner("/");
        // Without a cloud nothing is shown, even when an app or menus are set.
        if (isEmpty(cloudId)) {
            return "";
        }
        joiner.add(name("bos_devportal_bizcloud", cloudId));
        // Each level is shown only under the one before it. Example: cloud "C", app "0" and menu
        // "M" give just the cloud's name, because "0" counts as not given.
        if (!isEmpty(appId)) {
            joiner.add(name("bos_devportal_bizapp", appId));
            if (!isEmpty(menuId)) {
                joiner.add(menuName(appId, menuId));
                if (!isEmpty(menuId2)) {
                    joiner.add(menuName(appId, menuId2));
                }
            }
        }
        return joiner.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty() || "0".equals(s.trim());
    }

    private static String name(String entity, String id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,name", new QFilter[] {new QFilter("id", "=", id)});
        // Falls back to the id itself when the row or its name is missing, so no part of the route
        // is left empty.
        return row == null || row.getString("name") == null ? id : row.getString("name");
    }

    private static String menuName(String appId, String menuId) {
        AppMenuElement menu = BizAppServiceHelp.getAppMenuById(appId, menuId);
        // Both menu levels are looked up within the same app, and the name is given in the current
        // locale.
        return menu == null || menu.getName() == null ? menuId : menu.getName().getLocaleValue();
    }

    /** The page a menu was published from, as the list shows it. */
    public static String getPublishSourceDisp(String source) {
        // A null or empty source is shown as the template query page.
        if (source == null || source.isEmpty() || "emr_template_query".equals(source)) {
            return ResManager.loadKDString("模板查询", "PublishedMenuHelper_0", "epm-emr-business");
        }
        if ("emr_report_list".equals(source)) {
            return ResManager.loadKDString("报表填报", "PublishedMenuHelper_1", "epm-emr-business");
        }
        // Any other source is shown as its raw value.
        return source;
    }
}
