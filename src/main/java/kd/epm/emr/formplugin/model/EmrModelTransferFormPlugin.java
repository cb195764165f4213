/*
 * Plugs EMR-specific parts into the generic model transfer form. Each context hook wraps the
 * source or target model id. Each handler hook wraps the context it is given. The last two methods
 * name the EMR import and export task classes.
 */
package kd.epm.emr.formplugin.model;

import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.export.EmrModelExportHandler;
import kd.epm.emr.business.model.transfer.export.EmrModelExportTask;
import kd.epm.emr.business.model.transfer.impor.EmrModelImportHandler;
import kd.epm.emr.business.model.transfer.impor.EmrModelImportTask;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.formplugin.model.ModelTransferFormPlugin;

public class EmrModelTransferFormPlugin extends ModelTransferFormPlugin<EmrModelExportContext, EmrModelImportContext> {
    @Override
    protected EmrModelExportContext getModelExportContext(long srcModelId) {
        return new EmrModelExportContext(srcModelId);
    }

    @Override
    public ModelExportHandler<EmrModelExportContext> getModelExportHandler(EmrModelExportContext exportContext) {
        return new EmrModelExportHandler(exportContext);
    }

    @Override
    protected EmrModelImportContext getModelImportContext(long tarModelId) {
        return new EmrModelImportContext(tarModelId);
    }

    @Override
    public ModelImportHandler<EmrModelImportContext> getModelImportHandler(EmrModelImportContext importContext) {
        return new EmrModelImportHandler(importContext);
    }

    protected Class<? extends ModelImportTask> getTaskClass() {
        return EmrModelImportTask.class;
    }

    protected Class<? extends ModelExportTask> getExportTaskClass() {
        return EmrModelExportTask.class;
    }
}
