/*
 * Declares template persistence: reading base information or a full sheet model, saving the
 * template row together with its reference rows, and deleting both. buildMemberQuote derives the
 * references from a sheet and produces the list that saveTemplate takes.
 */
package kd.epm.emr.business.template.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;

/** Reads, saves and deletes templates and the references they keep. */
public interface ITemplateService {
    /** The base information of a stored template (without its sheet data). */
    <T extends TemplateInfo> T getSimpleTemplateInfo(Class<T> clazz, Long templateId);
    /** The sheet model of the template: the stored sheet data, or an empty sheet for a new one. */
    <T extends TemplateInfo> ITemplateModel<T> getTemplateModel(T templateBaseInfo);
    /** Saves the template row (giving a new one its id) and replaces its references. */
    <T extends TemplateInfo> void saveTemplate(T templateBaseInfo, List<TemplateMemberQuote> quotes);
    <T extends TemplateInfo> void deleteTemplate(Class<T> clazz, List<Long> ids);
    /**
     * The id column is always selected ahead of the requested fields.
     */
    DynamicObjectCollection queryTemplateDyns(String entity, List<Long> ids, List<String> fields);
    /** The references a template's sheet makes: its business models and the members its areas fix. */
    List<TemplateMemberQuote> buildMemberQuote(ITemplateModel<?> templateModel, ISheetManager sm);
    /** Deletes the references of templates that no longer exist. */
    void clearInvalidQuotes(long modelId);
}
