/*
 * Looks up a template's base information through TemplateServiceImpl, checks that it belongs to
 * the model, then builds the template model from that information.
 */
package kd.epm.emr.business.cache.model;

import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;

/**
 * Template models for report pages: the stored template (base information and its sheets) of a
 * model. It is read from the template entity on each call, so a report always shows the template
 * as last saved.
 */
public class TemplateCacheHelper {

    private TemplateCacheHelper() {
    }

    /** The template model of the template, or null when the model holds no such template. */
    @SuppressWarnings("unchecked")
    public static <T extends TemplateInfo> ITemplateModel<T> get(Long modelId, Long templateId) {
        TemplateServiceImpl service = TemplateServiceImpl.getInstance(null);
        TemplateInfo info = service.getSimpleTemplateInfo(kd.epm.emr.business.template.model.EmrTemplateInfo.class, templateId);
        // Returns null when the template's id is null or 0, or when modelId and the template's
        // model id are both set and non-zero but differ. For example, modelId 5 with template
        // model 7 gives null, while template model 0 passes any modelId.
        if (info.getId() == null || info.getId() == 0L || modelId != null && info.getModelId() != null
                && info.getModelId() != 0L && !modelId.equals(info.getModelId())) {
            return null;
        }
        return (ITemplateModel<T>) service.getTemplateModel(info);
    }
}
