package kd.epm.emr.formplugin.template;

/** Marks the pages that list and open templates (the template list and its kinds). */
public interface ITemplateForm {
}
