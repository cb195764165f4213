/*
 * Carries what an adjustment-entry import reads: the model cache, the business model id and the
 * column list built by AdjustEntryExportHelper. AdjustEntryImportHandler matches each cell to a
 * column through that list and checks member and catalog values against the model and business
 * model.
 */
package kd.epm.emr.business.adjust.export;

import java.util.List;

import kd.epm.emr.business.adjust.export.AdjustEntryExportHelper.AdjustFieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.business.model.view.context.ImportContext;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/** What an adjustment-entry import works on: the model, the business model and the columns of its layout. */
public class AdjustEntryImportContext extends ImportContext {
    private final EmrModelCache modelCache;
    private final long bizModelId;
    private final List<AdjustFieldInfo> fields;

    public AdjustEntryImportContext(EmrModelCache modelCache, long bizModelId, List<AdjustFieldInfo> fields) {
        this.modelCache = modelCache;
        this.bizModelId = bizModelId;
        this.fields = fields;
    }

    public EmrModelCache getModelCache() { return modelCache; }
    public long getBizModelId() { return bizModelId; }
    public List<AdjustFieldInfo> getFields() { return fields; }

    /** The template of the layout, named after the business model. */
    public ImportEntity getTemplateData(boolean withHead) {
        kd.epm.epbs.common.model.bean.BizModelBean biz = modelCache.getBizModelById(bizModelId);
        // Example: business model number BM01 gives "BM01_adjust_template"; a business model
        // missing from the cache gives "adjust_template".
        return new ImportEntity((biz == null ? "" : biz.getNumber() + "_") + "adjust_template");
    }
}
