package kd.epm.emr.formplugin.template.version;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;

public abstract class AbstractTplVersionListPlugin<T extends TemplateInfo> extends AbstractEmrBaseListPlugin {

    public static final String KEY_VERSION_EDIT = "version_edit_formid";

    /**
     * The constant names keep a btn_ prefix, but the key values are newversion and delversion
     * without it.
     */
    protected static final String btn_newversion="newversion";
    protected static final String btn_delversion="delversion";

    protected static final String btn_modifyinfo = "btn_modifyinfo";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // the versions of the template group the opener passes
        e.getQFilters().add(new QFilter("group", "=", getFormCustomParam("group")));
    }
}
