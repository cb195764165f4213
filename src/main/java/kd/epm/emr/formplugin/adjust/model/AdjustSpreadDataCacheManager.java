/*
 * Keeps each tab's edited cell values for an adjustment spreadsheet in memory, and persists them
 * to the page cache under a per-tab key. A tab's AdjustTabDataInfo is loaded from the page cache
 * on first access and reused from the map after that. Changes made through putValueInCache reach
 * the page cache only when updateCache runs.
 */
package kd.epm.emr.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class AdjustSpreadDataCacheManager {
    private final IPageCache cache;
    private final Map<String,AdjustTabDataInfo> tabInfoMap = new HashMap<>(10);

    public AdjustSpreadDataCacheManager(IPageCache cache) {
        this.cache = cache;
    }

    public BigDecimal putValueInCache(String tabKey, int row, int col, Object value) {
        return getInfoByTabKey(tabKey).updateEntryList(row,col,value) ;
    }

    public void clearInfoByTabKey(String tabKey) {
        tabInfoMap.remove(tabKey);
        cache.remove(packKey(tabKey));
    }

    public AdjustTabDataInfo getInfoByTabKey(String tabKey) {
        // On first access for a tab, the page cache is queried. If nothing is stored, an empty
        // info is created instead, so this method never returns null and later edits land in the
        // mapped object.
        return tabInfoMap.computeIfAbsent(tabKey,key-> {
            AdjustTabDataInfo info = queryInfoByTabKey(tabKey);
            return info == null ? new AdjustTabDataInfo() : info;
        }) ;
    }

    public AdjustTabDataInfo queryInfoByTabKey(String tabKey) {
        // An empty or missing cache string means nothing was stored, so null is returned rather
        // than trying to deserialize it.
        String cacheStr = cache.get(packKey(tabKey));
        return StringUtils.isEmpty(cacheStr) ? null : (AdjustTabDataInfo) ObjectSerialUtil.deSerializedBytes(cacheStr);
    }

    public void updateCache() {
        tabInfoMap.forEach((tabKey,info) -> {
            // A tab with no remaining values has its key removed instead of being stored as an
            // empty serialized object.
            if (info.isEmpty()) {
                cache.remove(packKey(tabKey));
            } else {
                cache.put(packKey(tabKey), ObjectSerialUtil.toByteSerialized(info));
            }
        });
    }

    private String packKey(String tabKey) {
        return "AdjustSpreadDataCacheManager_" + tabKey;
    }
}
