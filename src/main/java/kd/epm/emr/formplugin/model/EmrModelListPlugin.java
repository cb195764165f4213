/*
 * List plugin for models whose constructor and column hook add nothing beyond the base plugin.
 */
package kd.epm.emr.formplugin.model;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class EmrModelListPlugin extends AbstractBaseListPlugin {
    public EmrModelListPlugin() {
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }
}
