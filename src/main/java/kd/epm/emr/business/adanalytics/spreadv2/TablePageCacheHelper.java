/*
 * Stores and loads page info in the form's page cache. Entries are serialized and keyed by the
 * more row's id.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Keeps the page of each "more" row in the page cache, under the more row's id. */
public class TablePageCacheHelper {

    static String key(long moreId) {
        return "adanalytics_page_" + moreId;
    }

    public static TablePageInfo getPageInfo(IPageCache pageCache, Long moreId) {
        // Null when there is no more id or no cache.
        return moreId == null || pageCache == null ? null : ObjectSerialUtil.deSerializedBytes(pageCache.get(key(moreId)));
    }

    static void putPageInfo(IPageCache pageCache, TablePageInfo info) {
        // Without a page cache nothing is stored, so no later page can be found.
        if (pageCache != null) {
            pageCache.put(key(info.getMoreId()), ObjectSerialUtil.toByteSerialized(info));
        }
    }
}
