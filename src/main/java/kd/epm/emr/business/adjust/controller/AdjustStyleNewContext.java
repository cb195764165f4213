/*
 * Operation context that adds scenario, year and period to the model. getHead returns the
 * context's data cast to T without a check, so a wrong type fails only where the caller uses the
 * result.
 */
package kd.epm.emr.business.adjust.controller;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;

/** What the show-style controller needs of a page: its model, scenario, year and period, its head (data) and permission. */
public class AdjustStyleNewContext<T> extends AdjustOperationContext {
    private static final long serialVersionUID = 1L;

    public AdjustStyleNewContext(Long modelId, Long sceneId, Long fyId, Long periodId) {
        super(modelId);
        setSceneId(sceneId);
        setFyId(fyId);
        setPeriodId(periodId);
    }

    @SuppressWarnings("unchecked")
    public T getHead() {
        return (T) getData();
    }
}
