// Stand-in for the host platform's form metadata: forms.properties names the plug-ins of each form id.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Registry {
    private static Properties props;

    private Registry() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream("forms.properties")) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    private static List<String> list(String key) {
        String v = key == null ? null : props().getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The plug-in classes bound to a form id. */
    public static List<String> plugins(String formId) {
        return list(formId);
    }

    /** The first form id whose plug-ins include the class, or null. */
    public static String formOf(String pluginClass) {
        for (String k : props().stringPropertyNames()) {
            if (!k.contains(".") && list(k).contains(pluginClass)) {
                return k;
            }
        }
        return null;
    }

    /** The control class registered for a key of a form, or null. */
    public static String control(String formId, String key) {
        return props().getProperty(formId + ".control." + key);
    }

    /** The default field values of a form ({@code <formId>.control.<field>.default=<value>}); true/false are booleans. */
    public static Map<String, Object> defaults(String formId) {
        Map<String, Object> out = new LinkedHashMap<>();
        String prefix = formId + ".control.";
        for (String k : props().stringPropertyNames()) {
            if (k.startsWith(prefix) && k.endsWith(".default")) {
                String v = props().getProperty(k);
                out.put(k.substring(prefix.length(), k.length() - ".default".length()),
                        "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
            }
        }
        return out;
    }

    /** The operation type of an operation key of a form ({@code <formId>.op.<key>=<type>[ <entry grid it is bound to>][;<name>]}), else the key. */
    public static String operationType(String formId, String key) {
        return operation(formId, key)[0];
    }

    /** The display name of an operation key of a form (after the {@code ;} of its op line), else null. */
    public static String operationName(String formId, String key) {
        String[] op = operation(formId, key);
        return op.length > 1 ? op[1] : null;
    }

    /** An operation key's op line split into its type (with its entry grid) and its display name. */
    private static String[] operation(String formId, String key) {
        return props().getProperty(formId + ".op." + key, key).split(";", 2);
    }

    /** The form ids of an app's menu. */
    public static List<String> menu(String appId) {
        return list("menu." + appId);
    }
}
