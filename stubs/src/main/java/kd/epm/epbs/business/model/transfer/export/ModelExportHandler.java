// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.export): exports a model's rows for transfer.
package kd.epm.epbs.business.model.transfer.export;

public class ModelExportHandler<C> {
    protected final C context;

    public ModelExportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }
}
