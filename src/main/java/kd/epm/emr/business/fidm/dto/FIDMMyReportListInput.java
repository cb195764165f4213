/*
 * Immutable request for the "my reports" list: fields are set once in the constructor and only
 * read. modelId is primitive and so never null, while rptSchemeId and templateIds may be null. The
 * template list is kept as passed, not copied, so changes made to it afterwards show through.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.List;

/** Which reports "my reports" lists: the model, a scheme (all when null), the templates it is limited to, and whether only the user's own. */
public class FIDMMyReportListInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final Long rptSchemeId;
    private final List<Long> templateIds;
    private final boolean onlyMine;

    public FIDMMyReportListInput(long modelId, Long rptSchemeId, List<Long> templateIds, boolean onlyMine) {
        this.modelId = modelId;
        this.rptSchemeId = rptSchemeId;
        this.templateIds = templateIds;
        this.onlyMine = onlyMine;
    }

    public long getModelId() { return modelId; }
    public Long getRptSchemeId() { return rptSchemeId; }
    public List<Long> getTemplateIds() { return templateIds; }
    public boolean isOnlyMine() { return onlyMine; }
}
