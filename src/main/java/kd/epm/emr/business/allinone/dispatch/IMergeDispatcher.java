/*
 * The interface has one method, so DispatcherFactory can hand out each dispatcher as a lambda over
 * its run method.
 */
package kd.epm.emr.business.allinone.dispatch;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;

/** Runs one kind of merge task; returns the id of its progress record. */
public interface IMergeDispatcher {
    Long dispatchService(ExecuteContext ctx, IMergeCondition condition);
}
