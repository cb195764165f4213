// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the form exporting and importing a whole model.
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class ModelTransferFormPlugin<E, I> extends AbstractBaseFormPlugin {

    protected abstract E getModelExportContext(long srcModelId);

    public abstract ModelExportHandler<E> getModelExportHandler(E exportContext);

    protected abstract I getModelImportContext(long tarModelId);

    public abstract ModelImportHandler<I> getModelImportHandler(I importContext);
}
