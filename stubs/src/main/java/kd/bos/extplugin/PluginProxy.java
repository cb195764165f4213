// Stand-in for the host platform (kd.bos): the extensions installed at an extension point (forms.properties: <point>=<class>,...); with none,
// the point's default implementation runs.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.Registry;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String cls : Registry.plugins(extPoint)) {
            try {
                proxy.plugins.add(type.cast(Class.forName(cls).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + cls + " of " + extPoint, e);
            }
        }
        if (proxy.plugins.isEmpty() && defaultImpl != null) {
            proxy.plugins.add(defaultImpl);
        }
        return proxy;
    }

    /** Calls every extension in turn; their results in order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
