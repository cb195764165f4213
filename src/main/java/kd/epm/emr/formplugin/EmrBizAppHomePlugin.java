/*
 * App home plugin with two jobs. When the home page creates its data, it hands a fixed list of
 * upgrade keys, together with the opening app's id, to the batch upgrade helper. It also listens
 * to tab closes on the main tab container, and passes every closed tab key to the report unlock
 * helper.
 */
package kd.epm.emr.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrBizAppHomePlugin extends BizAppHomePlugin {

    @Override
    public void renderNavigation(JSONArray clientMenuList, JSONArray clientToyList) {
        // Only delegates to the base, so navigation rendering stays unchanged.
        super.renderNavigation(clientMenuList, clientToyList);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // These keys are passed as one batch, in this order, every time the home page creates new
        // data. A new upgrade task runs through here only if its key is added to this list.
        List<String> krs = Lists.newArrayList("admin_funperm", "emr_bizmodel_upgrade",
                "emr_dataadjust_perm_upgrade",
                "emr_rule_task_upgrade_202508081530",
                "emr_nav_large_text_upgrade",
                "emr_rule_perm_upgrade_202509051422",
                "emr_fah_register",
                "emr_sch_schedule_basedata",
                "emr_dataadj_meta_upgrade",
                "emr_tplmemberquote_upgrade",
                "emr_datamodel_field",
                "emr_metadata_upgrade", "emr_bizmodel_field_upgrade");
        UpgradeServiceHelper.batchExcuteUpgradeByAppHome(appId, krs);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab mainTabContainer = this.getView().getControl("_submaintab_");
        // The close listener is registered only when the main tab container exists. Without it,
        // tabClose is not called for that container's tabs.
        if (mainTabContainer != null) {
            mainTabContainer.addTabCloseListener(this);
        }
    }

    @Override
    public void tabClose(TabCloseEvent evt) {
        super.tabClose(evt);
        // Base tab-close handling runs first. With no tab keys, nothing is unlocked.
        if (CollectionUtils.isNotEmpty(evt.getTabKeys())) {
            evt.getTabKeys().forEach(EmrDLockUtil::unLockOpenReport);
        }
    }
}
