// Stand-in for the host platform (kd.bos): the filters a list (or list F7) opens with.
package kd.bos.list;

import java.util.List;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }
    
    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        super(qFilters, orderBy);
    }
}
