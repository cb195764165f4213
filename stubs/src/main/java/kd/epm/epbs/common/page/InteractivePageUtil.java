// Stand-in for the maker's base-service module (kd.epm.epbs.common): the pages a page has opened (page id -> form id), kept in its page cache.
package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class InteractivePageUtil {

    private static final String POOL = "pagePool";

    /** Page id to form id (a page writes the pool back under "pagePool" after adding to it). */
    public static Map<String, String> getPagePool(IPageCache cache) {
        String text = cache.get(POOL);
        return text == null ? new LinkedHashMap<>() : JSON.parseObject(text, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }

    /** The page id kept for the form, made and kept when there is none. */
    public static String getPageIdAndCache(IPageCache cache, String formId) {
        return getPageIdAndCache(cache, formId, false);
    }

    /** As above; renew gives the form a new page id. */
    public static String getPageIdAndCache(IPageCache cache, String formId, boolean renew) {
        Map<String, String> pool = getPagePool(cache);
        String pageId = renew ? null : pageIdOf(pool, formId);
        if (pageId == null) {
            pool.values().remove(formId);
            pageId = UUID.randomUUID().toString().replace("-", "");
            pool.put(pageId, formId);
            cache.put(POOL, JSON.toJSONString(pool));
        }
        return pageId;
    }

    private static String pageIdOf(Map<String, String> pool, String formId) {
        for (Map.Entry<String, String> e : pool.entrySet()) {
            if (e.getValue().equals(formId)) {
                return e.getKey();
            }
        }
        return null;
    }

    public static Collection<String> getPageId(IPageCache cache, String formId) {
        Collection<String> ids = new ArrayList<>();
        String id = pageIdOf(getPagePool(cache), formId);
        if (id != null) {
            ids.add(id);
        }
        return ids;
    }

    /** Closes the page opened for the form, if it is open. */
    public static void closePage(IFormView view, String formId) {
        Map<String, String> pool = getPagePool(view.getPageCache());
        String pageId = pageIdOf(pool, formId);
        if (pageId != null) {
            pool.remove(pageId);
            view.getPageCache().put(POOL, JSON.toJSONString(pool));
            closePage(view, pageId, true);
        }
    }

    /** byPageId: the key is the page id itself. */
    public static void closePage(IFormView view, String key, boolean byPageId) {
        if (key == null) {
            return;
        }
        if (!byPageId) {
            closePage(view, key);
            return;
        }
        IFormView page = view.getView(key);
        if (page != null) {
            page.close();
            view.sendFormAction(page);
        }
    }
}
