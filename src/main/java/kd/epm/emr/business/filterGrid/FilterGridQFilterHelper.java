/*
 * Trims a query filter down to the conditions a business model can evaluate. The root condition
 * and each nested "and" condition are checked one by one against the model's dimensions and
 * rebuilt as one flat "and" chain. A single "or" nest makes the whole filter pass through
 * unchanged.
 */
package kd.epm.emr.business.filterGrid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** Keeps of a grid filter only what the business model can evaluate. */
public class FilterGridQFilterHelper {

    private FilterGridQFilterHelper() {
    }

    /**
     * The filter's parts (joined by "and") on fields the business model has; null when none is
     * left, so the caller keeps its own filter.
     */
    public static QFilter getVaildQFilter(BizModelBean bizModel, QFilter filter) {
        if (filter == null) {
            return null;
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(filter.copy());
        // A nested "or" anywhere returns the original filter, not null, because dropping one side
        // of an "or" would change which rows match.
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!nest.isAnd()) {
                return filter;
            }
            parts.add(nest.getFilter());
        }
        QFilter result = null;
        for (QFilter part : parts) {
            // Only the first segment of a dotted property is looked up, e.g. "entity.number" is
            // checked as "entity".
            String property = part.getProperty() == null ? "" : part.getProperty().split("\\.")[0];
            IBizModelDim field = bizModel.getBizModelDim(property);
            if (field != null) {
                // The condition is rebuilt from property, operator and value alone, so nests of
                // the copy are not carried over.
                QFilter single = new QFilter(part.getProperty(), part.getCP(), part.getValue());
                result = result == null ? single : result.and(single);
            }
        }
        return result;
    }
}
