/*
 * Carries one import run's inputs and its output. The model and the origin and target field ids
 * are fixed at construction, and the Excel import handler appends each parsed mapping row to the
 * row list. The business model id is the only mutable input and must be set before reading,
 * because the handler looks the business model up by it.
 */
package kd.epm.emr.business.rules.mapping.context;

import java.util.List;

import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.epbs.business.model.view.context.ImportContext;

/** An import of mapping rows: the model, business model, the origin and target fields, and the rows read. */
public class EmrMappingDetailsImportContext extends ImportContext {

    private final Long modelId;
    /**
     * Not final and not set by the constructor, so it stays null unless setBizModelId is called.
     */
    private Long bizModelId;
    private final List<Long> originDimFieldIds;
    private final List<Long> targetDimFieldIds;
    /**
     * The caller owns this list and must pass a mutable one; the handler adds rows to it through
     * the getter.
     */
    private final List<EmrMappingRelationEntryRowVo> mappingEntryRowDataVOList;

    public EmrMappingDetailsImportContext(Long modelId, List<Long> originDimFieldIds, List<Long> targetDimFieldIds,
                                          List<EmrMappingRelationEntryRowVo> mappingEntryRowDataVOList) {
        this.modelId = modelId;
        this.originDimFieldIds = originDimFieldIds;
        this.targetDimFieldIds = targetDimFieldIds;
        this.mappingEntryRowDataVOList = mappingEntryRowDataVOList;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<Long> getOriginDimFieldIds() {
        return originDimFieldIds;
    }

    public List<Long> getTargetDimFieldIds() {
        return targetDimFieldIds;
    }

    public List<EmrMappingRelationEntryRowVo> getMappingEntryRowDataVOList() {
        return mappingEntryRowDataVOList;
    }
}
