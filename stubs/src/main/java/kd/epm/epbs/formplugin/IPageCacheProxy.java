// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a page cache that buffers writes until pushed.
package kd.epm.epbs.formplugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public interface IPageCacheProxy {

    /** Reads see the buffered writes first; pushCache writes them through to the original cache. */
    class PageCacheProxy {
        private final IPageCache original;
        private final Map<String, String> puts = new LinkedHashMap<>();
        private final Map<String, String> bigPuts = new LinkedHashMap<>();
        private final IPageCache proxy;

        public PageCacheProxy(IPageCache original) {
            this.original = original;
            this.proxy = (IPageCache) Proxy.newProxyInstance(IPageCache.class.getClassLoader(),
                    new Class<?>[] {IPageCache.class}, (p, m, args) -> invoke(m, args));
        }

        @SuppressWarnings("unchecked")
        private Object invoke(Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "get":
                    return puts.containsKey(args[0]) ? puts.get(args[0]) : original.get((String) args[0]);
                case "put":
                    if (args.length == 1) {
                        puts.putAll((Map<String, String>) args[0]);
                    } else {
                        puts.put((String) args[0], (String) args[1]);
                    }
                    return null;
                case "remove":
                    puts.put((String) args[0], null);
                    return null;
                case "getBigObject":
                    return bigPuts.containsKey(args[0]) ? bigPuts.get(args[0]) : original.getBigObject((String) args[0]);
                case "putBigObject":
                    bigPuts.put((String) args[0], (String) args[1]);
                    return null;
                case "removeBigObject":
                    bigPuts.put((String) args[0], null);
                    return null;
                case "getAll":
                    Map<String, String> all = new HashMap<>(original.getAll());
                    puts.forEach((k, v) -> {
                        if (v == null) {
                            all.remove(k);
                        } else {
                            all.put(k, v);
                        }
                    });
                    return all;
                case "saveChanges":
                    pushCache();
                    return null;
                default:
                    try {
                        return m.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        }

        public IPageCache getProxy() {
            return proxy;
        }

        public IPageCache getOriginalPageCache() {
            return original;
        }

        public void pushCache() {
            puts.forEach((k, v) -> {
                if (v == null) {
                    original.remove(k);
                } else {
                    original.put(k, v);
                }
            });
            bigPuts.forEach((k, v) -> {
                if (v == null) {
                    original.removeBigObject(k);
                } else {
                    original.putBigObject(k, v);
                }
            });
            puts.clear();
            bigPuts.clear();
        }
    }
}
