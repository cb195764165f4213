// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a list used as an F7, with a filter container over the model's data.
package kd.epm.epbs.formplugin.listf7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class AbstractListF7Plugin extends AbstractBaseListPlugin {

    /** An F7 opened from the filter container only offers records of the current model. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", getModelId()));
        args.setQfilters(filters);
    }
}
