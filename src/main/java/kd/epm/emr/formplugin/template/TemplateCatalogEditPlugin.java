package kd.epm.emr.formplugin.template;

/** The catalog page of report templates (form emr_templatecatalog): the catalog edit of the template kind. */
public class TemplateCatalogEditPlugin extends AbstractTemplateCatalogEditPlugin {
}
