/*
 * Runs extension plugins around report filling: after a report's status changes to back, complete
 * or commit, and when deciding which buttons to hide on the fill-in form. For status changes, the
 * record ids are loaded as report entities and turned into ReportRecordParameter objects carrying
 * record, model, template, business-domain and dimension member ids. These are handed to the
 * plugin type registered under that status's key through PluginProxy. In
 * extAfterUpdateReportStatus and getReportEditInvisibleButtons, failures, including a missing
 * class, are logged and not rethrown.
 */
package kd.epm.emr.formplugin.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.sdk.epm.emr.extplugin.AfterReportBtnBackExtPluginDefImpl;
import kd.sdk.epm.emr.extplugin.AfterReportBtnCommitExtPluginDefImpl;
import kd.sdk.epm.emr.extplugin.AfterReportBtnCompleteExtPluginDefImpl;
import kd.sdk.epm.emr.extplugin.IAfterReportBtnBackExtPlugin;
import kd.sdk.epm.emr.extplugin.IAfterReportBtnCommitExtPlugin;
import kd.sdk.epm.emr.extplugin.IAfterReportBtnCompleteExtPlugin;
import kd.sdk.epm.emr.extplugin.IReportEditInvisibleButtons;
import kd.sdk.epm.emr.extplugin.ReportEditInvisibleButtonsDefImpl;
import kd.sdk.epm.emr.model.ReportRecordParameter;

/**
 * 插件辅助类
 */
public class ExtPluginHelper {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, ExtPluginHelper.class);

    /**
     * 获取脚本处理报表扩展参数
     * @param col 报表实体记录集
     */
    private static List<ReportRecordParameter> getReportRecordParameters(DynamicObjectCollection col) {
        // Requires a non-empty collection, since get(0) is read unconditionally; the report scheme
        // of that first record supplies the dimension mapping used for every record, so all
        // records are taken to share one scheme.
        List<ReportRecordParameter> params = new ArrayList<>(col.size());
        long rptscheme = col.get(0).getLong("rptscheme");
        LinkedHashMap<String,String> reportRecordDimMap = ReportSchemeProvider.getReportRecordDimMap(rptscheme);
        for(DynamicObject dy : col){
            ReportRecordParameter param = new ReportRecordParameter();
            param.setId(dy.getLong("id"));
            param.setModelId(dy.getLong("model"));
            param.setTemplateId(dy.getLong("template"));
            // Reads through the template reference, which is why extAfterUpdateReportStatus asks
            // for template.businessdomain when loading the records.
            param.setBizDomainId(dy.getLong("template.businessdomain"));
            // Each map entry pairs a dimension key with a field name on the record; the member id
            // read from that field is stored under the key, so the parameter carries one member id
            // per dimension of the scheme.
            reportRecordDimMap.forEach((k,v)->param.getDimMemIdMap().put(k, dy.getLong(v)));
            params.add(param);
        }
        return params;
    }

    /**
     * 执行脚本扩展，该扩展在报表【驳回】按钮执行执行后接口报表状态。
     */
    public static void extAfterBtnBack(List<ReportRecordParameter> params) {
        PluginProxy<IAfterReportBtnBackExtPlugin> proxy = PluginProxy.create(
                new AfterReportBtnBackExtPluginDefImpl(),
                IAfterReportBtnBackExtPlugin.class,
                "EPM_EMR_AFTER_REPORT_BTN_BACK",null);
        // The lambda is run for the plugins the proxy resolves under the key; it returns null
        // because this hook has no result to collect.
        proxy.callAfter(plugin -> {
            plugin.extAfterBtnBack(params);
            return null;
        });
    }


    /**
     * 执行脚本扩展，该扩展在报表【完成】按钮执行执行后接口报表状态。
     */
    public static void extAfterBtnComplete(List<ReportRecordParameter> params) {
        PluginProxy<IAfterReportBtnCompleteExtPlugin> proxy = PluginProxy.create(
                new AfterReportBtnCompleteExtPluginDefImpl(),
                IAfterReportBtnCompleteExtPlugin.class,
                "EPM_EMR_AFTER_REPORT_BTN_COMPLETE",null);
        proxy.callAfter(plugin -> {
            plugin.extAfterBtnComplete(params);
            return null;
        });
    }



    /**
     * 执行脚本扩展，该扩展在报表【提交】按钮执行执行后接口报表状态。
     */
    public static void extAfterBtnCommit(List<ReportRecordParameter> params) {
        PluginProxy<IAfterReportBtnCommitExtPlugin> proxy = PluginProxy.create(
                new AfterReportBtnCommitExtPluginDefImpl(),
                IAfterReportBtnCommitExtPlugin.class,
                "EPM_EMR_AFTER_REPORT_BTN_COMMIT",null);
        proxy.callAfter(plugin -> {
            plugin.extAfterBtnCommit(params);
            return null;
        });
    }


    /**
     * 更新完报表状态后历史执行该扩展
     *
     * @param recordIds 报表记录id集合
     */
    public static void extAfterUpdateReportStatus(ReportStatusEnum statusEnum,List<Long> recordIds) {
        // Null or empty ids skip the loading query and all plugins.
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        try {
            // template.businessdomain is loaded in addition so getReportRecordParameters can fill
            // the business-domain id.
            DynamicObjectCollection col = ReportRecordHandler.getReportEntityCollection(recordIds, Lists.newArrayList("template.businessdomain"));
            // Guards the get(0) in getReportRecordParameters when none of the ids match a stored
            // record.
            if (CollectionUtils.isEmpty(col)) {
                return;
            }
            logger.startWatch();
            // Only BACK, COMPLETE and COMMIT have hooks; every other status falls through without
            // building parameters.
            switch (statusEnum){
                case BACK:
                    extAfterBtnBack(getReportRecordParameters(col));
                    break;
                case COMPLETE:
                    extAfterBtnComplete(getReportRecordParameters(col));
                    break;
                case COMMIT:
                    extAfterBtnCommit(getReportRecordParameters(col));
                    break;
                default:
                    break;
            }
            if(logger.isDebugEnabled()){
                logger.debug("ExtPluginHelper#extAfterUpdateReportStatus executed(" + statusEnum + "," + recordIds + ")");
            }
        } catch (Exception|NoClassDefFoundError e) {
            logger.error("ExtPluginHelper#extAfterUpdateReportStatus error("+statusEnum+","+recordIds+")",e);
        }
    }

    /**
     * 获取填报界面不可见的按钮集合
     */
    public static List<String> getReportEditInvisibleButtons() {
        // Filled across the plugins in the order they are called back; duplicates are kept.
        List<String> invisibleButtons = new ArrayList<>();
        try {
            PluginProxy<IReportEditInvisibleButtons> proxy = PluginProxy.create(
                    new ReportEditInvisibleButtonsDefImpl(),
                    IReportEditInvisibleButtons.class,
                    "EPM_EMR_REPORT_EDIT_INVISIBLE_BUTTONS",null);
            proxy.callAfter(plugin -> {
                List<String> list = plugin.getInvisibleButtons();
                if(CollectionUtils.isNotEmpty(list)){
                    invisibleButtons.addAll(list);
                }
                return null;
            });
        }catch (Exception|NoClassDefFoundError e){
            logger.error("ExtPluginHelper#getReportEditInvisibleButtons error",e);
        }
        return invisibleButtons;
    }
}
