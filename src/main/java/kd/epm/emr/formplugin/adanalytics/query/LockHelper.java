/*
 * Keeps per-page flags in the plugin's page cache as the strings "1" and "0", with a getter and a
 * setter for each flag, each under its own key. A getter returns true only for "1" (case ignored),
 * so a flag never written reads as false. The first four pairs take the query plugin; the
 * multi-dimension and relation-mode pairs take EMRAdanalyticParamsPlugin and use that plugin's
 * cache. HeadAreaHelper sets the init-model lock around its own field writes and checks it in
 * propertyChanged.
 */
package kd.epm.emr.formplugin.adanalytics.query;

import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;

/**
 * 锁
 *
 */
public class LockHelper {
    public static boolean getInPropertyChanged(EmrAdanalyticsQueryPlugin plugin) {
        //防止重复进入
        return "1".equalsIgnoreCase(plugin.getPageCache().get("isInPropertyChanged"));
    }

    public static void setInPropertyChanged(EmrAdanalyticsQueryPlugin plugin, boolean isInPropertyChanged) {
        //防止重复进入
        plugin.getPageCache().put("isInPropertyChanged",isInPropertyChanged?"1":"0");
    }
    public static boolean getHadSetScheme(EmrAdanalyticsQueryPlugin plugin) {
        //是否已设置方案
        return "1".equalsIgnoreCase(plugin.getPageCache().get("isHadSetScheme"));
    }

    /**
     * 是否已设置方案
     * @param plugin
     * @param isHadSetScheme
     */
    public static void setHadSetScheme(EmrAdanalyticsQueryPlugin plugin, boolean isHadSetScheme) {
        plugin.getPageCache().put("isHadSetScheme",isHadSetScheme?"1":"0");
    }
    /**
     * 判断是否锁住左侧选择区域的“体系”，“分析模型”的selectProperty
     * @param plugin
     * @return
     */
    public static boolean getLockInitModelPropertyChanged(EmrAdanalyticsQueryPlugin plugin){
        // Set by HeadAreaHelper.init and updateBizModel for the length of their field writes, and
        // checked by every branch of propertyChanged.
        return "1".equalsIgnoreCase(plugin.getPageCache().get("lockInitModelPropertyChanged"));
    }

    /**
     * 锁住左侧选择区域的“体系”，“分析模型”的selectProperty
     * @param plugin
     * @param isLcok
     */
    public static void setLockInitModelPropertyChanged(EmrAdanalyticsQueryPlugin plugin,boolean isLcok){
        plugin.getPageCache().put("lockInitModelPropertyChanged",isLcok?"1":"0");
    }

    public static boolean getLockDefaultSchemeRefresh(EmrAdanalyticsQueryPlugin plugin){
        return "1".equalsIgnoreCase(plugin.getPageCache().get("lockDefaultSchemeRefresh"));

    }

    public static void setLockDefaultSchemeRefresh(EmrAdanalyticsQueryPlugin plugin, boolean isLcok){
        plugin.getPageCache().put("lockDefaultSchemeRefresh",isLcok?"1":"0");
    }

    /**
     * 判断是否锁住“多维度”的值改变处理
     * @param plugin
     * @return
     */
    public static boolean getLockInitMuiltModePropertyChanged(EMRAdanalyticParamsPlugin plugin){
        // The key reads "Model" although the method name says "Mode"; the getter and setter share
        // this exact string, so changing it in one place breaks the pair.
        return "1".equalsIgnoreCase(plugin.getPageCache().get("lockInitMuiltModelPropertyChanged"));
    }
    /**
     * 锁住“多维度”的值改变处理
     * @param plugin
     * @param isLcok
     */
    public static void setLockInitMuiltModePropertyChanged(EMRAdanalyticParamsPlugin plugin,boolean isLcok){
        plugin.getPageCache().put("lockInitMuiltModelPropertyChanged",isLcok?"1":"0");
    }

    /**
     * 判断是否锁住“关联呈现”的值改变处理
     * @param plugin
     * @return
     */
    public static boolean getLockInitRelationModePropertyChanged(EMRAdanalyticParamsPlugin plugin){
        return "1".equalsIgnoreCase(plugin.getPageCache().get("lockInitRelationModePropertyChanged"));
    }
    /**
     * 锁住“关联呈现”的值改变处理
     * @param plugin
     * @param isLcok
     */
    public static void setLockInitRelationModePropertyChanged(EMRAdanalyticParamsPlugin plugin,boolean isLcok){
        plugin.getPageCache().put("lockInitRelationModePropertyChanged",isLcok?"1":"0");
    }
}
