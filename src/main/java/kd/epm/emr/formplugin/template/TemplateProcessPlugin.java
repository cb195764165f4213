/*
 * Screen plugin for editing report templates that binds the generic template processing base to
 * EmrTemplateInfo. It supplies the model-scoped member service and the form ids used for area
 * design, common page dimensions and the model tab. It leaves the area-view F7 hook empty and
 * decides whether the template already has report records.
 */
package kd.epm.emr.formplugin.template;

import kd.bos.cache.ThreadCache;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.service.impl.TemplateMemberServiceImpl;
import kd.epm.emr.formplugin.template.service.EmrTemplateMemberService;

public class TemplateProcessPlugin extends AbstractTemplateProcessPlugin<EmrTemplateInfo> {


    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        super.afterF7Select(e);
    }

    /**
     * Empty body, so nothing is changed before the area-view F7 opens.
     */
    @Override
    public void beforeF7SelectForAreaView(BeforeF7SelectEvent e) {

    }

    @Override
    public TemplateMemberServiceImpl getTemplateMemberService() {
        return EmrTemplateMemberService.getInstance(getModelId());
    }


    @Override
    protected String getAreaDesignForm() {
        return "emr_area_design";
    }


    /**
     * 公共页面维度
     */
    @Override
    protected String getCommonPageDimsForm() {
        return "emr_commonpagedims";
    }

    /**
     * 报告模板属性-模型页签信息
     */
    @Override
    protected String getRelationModelEntity() {
        return "emr_relationmodelentity";
    }

    @Override
    protected boolean hasReportRecord() {
        // For an existing template, looks in emr_reportentity for a row of this model and
        // template. The answer is memoized in ThreadCache under a key such as
        // "hasReportRecord_100_200" for model 100 and template 200, so repeated calls in the same
        // thread run the query once. New templates defer to the base class.
        if (!isAddNewStatus()) {
            Long modelId = this.getModelId();
            Long tempId = this.getTemplateBaseInfo().getId();
            return Boolean.TRUE.equals(ThreadCache.get(String.join("_","hasReportRecord", modelId+"", tempId+""),
                    () -> QueryServiceHelper.exists("emr_reportentity", new QFilter[]{
                            new QFilter("model", "=", this.getModelId())
                                    .and("template", "=", this.getTemplateBaseInfo().getId())
                    })));
        }
        return super.hasReportRecord();
    }
}
