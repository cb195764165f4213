package kd.epm.emr.business.model.transfer.impor;

import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;

/** Imports a transferred model into a model of this app. */
public class EmrModelImportHandler extends ModelImportHandler<EmrModelImportContext> {

    public EmrModelImportHandler(EmrModelImportContext context) {
        super(context);
    }
}
