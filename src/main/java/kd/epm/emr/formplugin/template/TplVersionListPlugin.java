/*
 * Version list page for report templates. It blocks a deletion when any of the selected version
 * ids is referenced as the template of a report record in the current model.
 */
package kd.epm.emr.formplugin.template;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.formplugin.template.version.AbstractTplVersionListPlugin;

/**
 * 报告模板版本列表页
 */
public class TplVersionListPlugin extends AbstractTplVersionListPlugin<EmrTemplateInfo> {

    /**
     * One matching report is enough: its template number goes into the tip and false stops the
     * deletion; with no match, true lets the deletion proceed.
     */
    @Override
    protected boolean checkCanDelete(List<Long> ids) {
        // a version that has report records stays
        DynamicObject report = QueryServiceHelper.queryOne("emr_reportentity", "template.number",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("template", "in", ids)});
        if (report != null) {
            getView().showTipNotification(ResManager.loadKDString("编码为%1$s的模板已产生报表记录，不能删除。", "TemplateListPlugin_23", "epm-emr-formplugin",
                    report.getString("template.number")));
            return false;
        }
        return true;
    }
}
