/*
 * Adds nothing to TemplateInfo except its own serial version identifier.
 */
package kd.epm.emr.business.template.model;

/** The base information of a report template of this app. */
public class EmrTemplateInfo extends TemplateInfo {
    private static final long serialVersionUID = 1L;
}
