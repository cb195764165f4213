// Stand-in for the maker's base-service module (kd.epm.epbs.common): values picked in a filter grid row.
package kd.epm.epbs.common.util.control;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.epm.epbs.common.util.LongUtil;

public class FilterGridUtils {

    /** The ids chosen in the given row when that row is on the field. */
    public static Set<Long> getSelectIds(FilterGrid grid, String fieldName, int rowIndex) {
        Set<Long> ids = new LinkedHashSet<>();
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        if (rows != null && rowIndex >= 0 && rowIndex < rows.size() && fieldName.equals(rows.get(rowIndex).getFieldName())) {
            for (Object v : rows.get(rowIndex).getValue()) {
                long id = LongUtil.toLong(v instanceof java.util.Map ? ((java.util.Map<?, ?>) v).get("value") : v);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The close callback id of the F7 opened for a filter row: "filtergrid|field|row". */
    public static String getCloseCallBackActionId(BeforeFilterF7SelectEvent event) {
        return "filtergrid|" + event.getFieldName() + "|" + event.getRowIndex();
    }
}
