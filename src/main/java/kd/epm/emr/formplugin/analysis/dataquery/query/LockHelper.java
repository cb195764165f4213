/*
 * Keeps three flags in the plugin's page cache, one key each, stored as "1" or "0". A getter reads
 * true only for "1" (case ignored), so a missing key reads false. Callers set a flag before work
 * that fires events and clear it afterwards, as HeadAreaHelper.init does around its setValue
 * calls.
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;

public class LockHelper {

    /**
     * 体系和业务模型
     */
    public static boolean getLockInitModelPropertyChanged(EmrDataQueryAnalysisPlugin plugin){
        return "1".equalsIgnoreCase((String)plugin.getPageCache().get("lockInitModelPropertyChanged"));
    }

    public static void setLockInitModelPropertyChanged(EmrDataQueryAnalysisPlugin plugin, boolean isLcok){
        // Writes "0" instead of removing the key; either way the getter reads false.
        plugin.getPageCache().put("lockInitModelPropertyChanged", isLcok ? "1" : "0");
    }

    /**
     * 方案
     */
    public static boolean getLockDefaultSchemeRefresh(EmrDataQueryAnalysisPlugin plugin){
        return "1".equalsIgnoreCase((String)plugin.getPageCache().get("lockDefaultSchemeRefresh"));
    }

    public static void setLockDefaultSchemeRefresh(EmrDataQueryAnalysisPlugin plugin, boolean isLcok){
        plugin.getPageCache().put("lockDefaultSchemeRefresh", isLcok ? "1" : "0");
    }

    /**
     * 字段区刷新
     */
    public static boolean getLockInitFieldAreaPropertyChanged(EmrDataQueryAnalysisPlugin plugin){
        return "1".equalsIgnoreCase((String)plugin.getPageCache().get("lockInitFieldAreaPropertyChanged"));
    }

    public static void setLockInitFieldAreaPropertyChanged(EmrDataQueryAnalysisPlugin plugin, boolean isLcok){
        plugin.getPageCache().put("lockInitFieldAreaPropertyChanged", isLcok ? "1" : "0");
    }
}
