/*
 * Extends ImportContext with the inputs of a row import, all set once in the constructor and read
 * through getters. The list and map are kept as the caller passed them, not copied, so the
 * caller's later changes show through.
 */
package kd.epm.emr.business.dataadjust;

import java.util.List;
import java.util.Map;

import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.business.model.view.context.ImportContext;
import kd.epm.epbs.common.model.bean.BizModelBean;

/** What a row import of a data entry page works on: the business model, its fields, the scheme's data range and the row limit. */
public class AdjImportContext extends ImportContext {
    private final EmrModelCache emrModelCache;
    private final BizModelBean bizModel;
    private final List<FieldInfo> fields;
    private final Map<String, DataAdjRangeDetail> dataRange;
    private final int limit;
    /**
     * No constructor argument is checked, so schemeId and any of the references may be null.
     */
    private final Long schemeId;

    public AdjImportContext(EmrModelCache emrModelCache, BizModelBean bizModel, List<FieldInfo> fields,
                            Map<String, DataAdjRangeDetail> dataRange, int limit, Long schemeId) {
        this.emrModelCache = emrModelCache;
        this.bizModel = bizModel;
        this.fields = fields;
        this.dataRange = dataRange;
        this.limit = limit;
        this.schemeId = schemeId;
    }

    public EmrModelCache getEmrModelCache() {
        return emrModelCache;
    }

    public BizModelBean getBizModel() {
        return bizModel;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public Map<String, DataAdjRangeDetail> getDataRange() {
        return dataRange;
    }

    public int getLimit() {
        return limit;
    }

    public Long getSchemeId() {
        return schemeId;
    }
}
