// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the F7 list of a basedata object.
package kd.epm.epbs.formplugin.bd.manage.f7;

import kd.bos.form.events.SetFilterEvent;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/** Lists the rows of its basedata object (base entity) that the BaseDataF7Parameter it was opened with lets through. */
public class BaseDataObjectF7Plugin extends AbstractBaseListPlugin {

    /** The F7 page (form id before the app's prefix) showing this list. */
    public static final String FORM = "epbs_basedataobjectf7";

    @Override
    public void initialize() {
        super.initialize();
        getBillList().addSetFilterListener(this::filterByParameter);
    }

    private void filterByParameter(SetFilterEvent e) {
        BaseDataF7Parameter param = BaseDataF7Parameter.of(getView().getFormShowParameter());
        if (param != null) {
            e.getQFilters().addAll(param.getFilters());
        }
    }
}
