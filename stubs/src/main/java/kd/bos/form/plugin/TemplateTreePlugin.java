// Stand-in for the host platform (kd.bos): the plug-in of the host's tree-and-list template page.
package kd.bos.form.plugin;

/** The page's tree is the control "treeview"; basedata controllers check for this plug-in as the source. */
public class TemplateTreePlugin extends AbstractFormPlugin {
}
