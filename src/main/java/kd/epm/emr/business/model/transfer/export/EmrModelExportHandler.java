package kd.epm.emr.business.model.transfer.export;

import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;

/** Exports a model of this app for transfer. */
public class EmrModelExportHandler extends ModelExportHandler<EmrModelExportContext> {

    public EmrModelExportHandler(EmrModelExportContext context) {
        super(context);
    }
}
