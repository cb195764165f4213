/*
 * Every merge condition exposes its organisation ids and is serializable.
 */
package kd.epm.emr.business.allinone.model.condition;

import java.io.Serializable;
import java.util.Set;

/** What a merge task works on: the organisations it runs for. */
public interface IMergeCondition extends Serializable {
    Set<Long> getExcuteOrgSet();
}
