/*
 * Builds the query filters for this app's ETL tasks. Each method picks a field path and compares
 * it with the given ids. When running is true, every path is prefixed with "task." so the filter
 * reaches the model or business model through a running record's task.
 */
package kd.epm.emr.business.etl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Filters of the data-platform ETL tasks of this app. A task holds its model and its business
 * model (domain); a running record reaches them through its task.
 */
public class EmrEtlHelper {

    /** Tree node type of a model node; every other node is a business model. */
    public static final String MODEL_NODE = "1";

    private EmrEtlHelper() {
    }

    /** Tasks of one business model; on the running records when running is true. */
    public static QFilter getDmTaskFilterByDomainId(Object domainId, boolean running) {
        // The domain id is converted with LongUtil.toLong before comparison, so callers may pass
        // it as text or another number type.
        return new QFilter(prefix(running) + "domain", "=", LongUtil.toLong(domainId));
    }

    /** Tasks of the given models (node type "1") or business models (any other node type). */
    public static QFilter getDmTaskQueryFilter(List<Long> ids, String nodeType, boolean running) {
        // For example, ids [5, 6] with node type "1" and running true give "task.model in [5, 6]";
        // any other node type, including null, filters on domain.
        return new QFilter(prefix(running) + (MODEL_NODE.equals(nodeType) ? "model" : "domain"), "in", ids);
    }

    private static String prefix(boolean running) {
        return running ? "task." : "";
    }
}
