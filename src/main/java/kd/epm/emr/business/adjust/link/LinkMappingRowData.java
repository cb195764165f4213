/*
 * Serializable holder for what one link mapping grid row keeps: the template id, which is 0 until
 * set, and the member range per dimension id. Ranges keep insertion order, so the text form lists
 * dimensions in the order they were added.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;

/** What one grid row of the link mapping editor holds besides its fields: the template and the ranges per dimension. */
public class LinkMappingRowData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long templateId = 0L;
    private final Map<Long, DimensionVersionScope> dimMemRangeMap = new LinkedHashMap<>();

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    /**
     * The live map is returned, so a caller's changes alter this row directly.
     */
    public Map<Long, DimensionVersionScope> getDimMemRangeMap() { return dimMemRangeMap; }

    /** The ranges as text, one dimension after another. */
    public String toPlantString(kd.epm.epbs.common.enums.ShowTypeEnum showType) {
        return kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(dimMemRangeMap.values(), showType);
    }

    public void addSelectRangeScope(DimensionVersionScope scope) {
        // Ranges are keyed by dimension id, so a second range for the same dimension replaces the
        // first but keeps its original position in the LinkedHashMap.
        dimMemRangeMap.put(scope.getDimId(), scope);
    }
}
