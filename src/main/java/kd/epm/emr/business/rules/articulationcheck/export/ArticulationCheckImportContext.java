/*
 * Immutable holder of the target model, business model and scheme ids that the import handler
 * stamps on every rule it builds and uses to find existing numbers.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import kd.epm.epbs.business.model.view.context.ImportContext;

/** Where imported articulation check rules go: the model, business model and report scheme. */
public class ArticulationCheckImportContext extends ImportContext {
    private final long modelId;
    private final long businessId;
    private final long schemeId;

    public ArticulationCheckImportContext(long modelId, long businessId, long schemeId) {
        this.modelId = modelId;
        this.businessId = businessId;
        this.schemeId = schemeId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBusinessId() {
        return businessId;
    }

    public long getSchemeId() {
        return schemeId;
    }
}
