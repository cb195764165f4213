/*
 * Carries the inputs and the output of a static share factor detail import between the caller and
 * ShareFactorDetailsExcelImportHandler. The fields and the row list are fixed at construction. The
 * handler reads the fields to map columns and appends parsed rows to that same list object, so the
 * caller sees the results in the list it passed in. The model id is not a constructor argument and
 * has to be set before reading, because the handler resolves members by it.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.util.List;

import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.business.model.view.context.ImportContext;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** What a static share factor detail import reads into: the factor's fields and the rows read. */
public class ShareFactorDetailsImportContext extends ImportContext {
    private final EpbsModelCache modelCache;
    private final List<FieldInfo> fields;
    /**
     * Holds the caller's list reference directly; the handler adds to it during read.
     */
    private final List<ShareFactorStaticEntryDataVO> factorEntryDataVOList;
    private final String type;
    private final String valueType;
    /**
     * Null until setModelId is called.
     */
    private Long modelId;
    private Long bizModelId;

    public ShareFactorDetailsImportContext(EpbsModelCache modelCache, List<FieldInfo> fields,
            List<ShareFactorStaticEntryDataVO> factorEntryDataVOList, String type, String valueType) {
        this.modelCache = modelCache;
        this.fields = fields;
        this.factorEntryDataVOList = factorEntryDataVOList;
        this.type = type;
        this.valueType = valueType;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public List<ShareFactorStaticEntryDataVO> getFactorEntryDataVOList() {
        return factorEntryDataVOList;
    }

    public String getType() {
        return type;
    }

    public String getValueType() {
        return valueType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }
}
