// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7): parameters of a basedata F7.
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Which rows of the base entity a basedata F7 offers (its filters) and whether several may be picked. */
public class BaseDataF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The custom parameter of the F7 page holding this parameter, serialized. */
    public static final String KEY = "baseDataF7Parameter";
    private final List<String> filters = new ArrayList<>();
    private boolean multiSelect;

    public void addFilter(QFilter filter) {
        filters.add(filter.toSerializedString());
    }

    public List<QFilter> getFilters() {
        List<QFilter> out = new ArrayList<>();
        filters.forEach(f -> out.add(QFilter.fromSerializedString(f)));
        return out;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Shows the F7 the host is about to open on the F7 page formId, which reads this parameter. */
    public void showF7(FormShowParameter f7, String formId) {
        f7.setFormId(formId);
        f7.setCustomParam(KEY, ObjectSerialUtil.toByteSerialized(this));
        if (f7 instanceof ListShowParameter) {
            ((ListShowParameter) f7).setMultiSelect(multiSelect);
        }
    }

    /** The parameter an F7 page was opened with, or null. */
    public static BaseDataF7Parameter of(FormShowParameter f7) {
        Object p = f7.getCustomParam(KEY);
        return p == null ? null : ObjectSerialUtil.deSerializedBytes(String.valueOf(p));
    }
}
