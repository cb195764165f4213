/*
 * Links spread context menus to code in two ways. invokeMethod calls a plug-in method chosen by
 * the menu key through reflection. The items read from emr_report_rightclickmenu are added to the
 * spread and run by opening their form. The menu rows are read once into a static list shared by
 * all pages and kept until resetMenuInfoCache clears it.
 */
package kd.epm.emr.business.report.rightClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Right-click menu items of a spread call a public method of the page's plug-in by name. */
public class RightClickMenuHelper {

    /** Calls the plug-in's public method of that name: with the data when it takes one argument, else without. */
    public static Object invokeMethod(AbstractFormPlugin plugin, String methodName, Object data)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // First pass: a public one-argument method whose parameter accepts data. With null data,
        // the first one-argument method of that name is taken, and getMethods gives no set order.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1
                    && (data == null || m.getParameterTypes()[0].isInstance(data))) {
                return m.invoke(plugin, data);
            }
        }
        // Second pass, reached only when no one-argument method matched: a no-argument method of
        // that name.
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 0) {
                return m.invoke(plugin);
            }
        }
        // a menu item defined in emr_report_rightclickmenu: the page runs it by its key
        for (Method m : plugin.getClass().getMethods()) {
            // Last pass: the page's commonCallPluginMethod gets the key itself.
            if (m.getName().equals("commonCallPluginMethod") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                return m.invoke(plugin, methodName);
            }
        }
        // Thrown when none of the three passes finds a method.
        throw new NoSuchMethodException(plugin.getClass().getName() + "." + methodName);
    }

    public static final String MENU_ENTITY = "emr_report_rightclickmenu";
    /**
     * Volatile, so a list set by one thread is seen whole by others; two first calls can both
     * query, and either list is kept.
     */
    private static volatile java.util.List<kd.bos.dataentity.entity.DynamicObject> menus;

    private static java.util.List<kd.bos.dataentity.entity.DynamicObject> menus() {
        if (menus == null) {
            // Ordered by number, so items are added to the menu in number order; the query result
            // is copied into a new list.
            menus = new java.util.ArrayList<>(kd.bos.servicehelper.QueryServiceHelper.query(MENU_ENTITY, "id,number,name,formid,parent",
                    new kd.bos.orm.query.QFilter[0], "number"));
        }
        return menus;
    }

    /** Adds the menu items defined in emr_report_rightclickmenu to the spread's context menu. */
    public static void addExtContextMenuItems(kd.epm.emr.business.spread.SpreadEasyInvoker invoker) {
        for (kd.bos.dataentity.entity.DynamicObject m : menus()) {
            String parent = m.getString("parent");
            // Items with no parent, or an empty one, go in at the top level; the others are added
            // with their parent key.
            if (parent == null || parent.isEmpty()) {
                invoker.addContextMenuItem(m.getString("number"), m.getString("name"));
            } else {
                invoker.addContextMenuItem(m.getString("number"), m.getString("name"), parent);
            }
        }
    }

    /** Runs a defined menu item: opens its form with the cell's information. */
    public static void execute(kd.bos.form.IFormView view, kd.bos.form.IPageCache cache, java.util.Map<String, Object> cellInfo, String key) {
        for (kd.bos.dataentity.entity.DynamicObject m : menus()) {
            // Only the first item with that number and a form id runs. Its form opens modal, with
            // cellInfo as json in the custom parameter "cellinfo"; a key with no match does
            // nothing.
            if (m.getString("number").equals(key) && m.getString("formid") != null) {
                kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
                p.setFormId(m.getString("formid"));
                p.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
                p.setCustomParam("cellinfo", com.alibaba.fastjson.JSON.toJSONString(cellInfo));
                view.showForm(p);
                return;
            }
        }
    }

    /** Forgets the menu definitions read (they are read again on next use). */
    public static void resetMenuInfoCache() {
        // The next menus call queries the entity again.
        menus = null;
    }
}
