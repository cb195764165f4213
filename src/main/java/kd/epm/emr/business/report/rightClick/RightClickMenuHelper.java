package kd.epm.emr.business.report.rightClick;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Right-click menu items of a spread call a public method of the page's plug-in by name. */
public class RightClickMenuHelper {

    /** Calls the plug-in's public method of that name: with the data when it takes one argument, else without. */
    public static Object invokeMethod(AbstractFormPlugin plugin, String methodName, Object data)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1
                    && (data == null || m.getParameterTypes()[0].isInstance(data))) {
                return m.invoke(plugin, data);
            }
        }
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 0) {
                return m.invoke(plugin);
            }
        }
        throw new NoSuchMethodException(plugin.getClass().getName() + "." + methodName);
    }
}
