package kd.epm.emr.formplugin.template;

/** Marks the pages that list and open templates (the template list and its kinds): the forms of their kind. */
public interface ITemplateForm {
    /** The catalog entity of the templates. */
    String getEpbsTemplateCatalog();

    /** The version list form (empty when the kind has no versions). */
    String getEpbsTplVersionList();

    /** The version edit form (empty when the kind has no versions). */
    String getEpbsTplVersionEdit();
}
