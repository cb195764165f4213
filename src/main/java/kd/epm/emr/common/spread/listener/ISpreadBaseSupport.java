/*
 * Implemented by a page so that spread handling can hand it a SpreadSelector to keep.
 */
package kd.epm.emr.common.spread.listener;

import kd.epm.emr.common.spread.domain.view.SpreadSelector;

/** A page that keeps the current selection of its spread control. */
public interface ISpreadBaseSupport {
    void setSpreadSelector(SpreadSelector spreadSelector);
}
