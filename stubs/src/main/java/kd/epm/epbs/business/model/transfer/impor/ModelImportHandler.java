// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.impor): imports transferred model rows.
package kd.epm.epbs.business.model.transfer.impor;

public class ModelImportHandler<C> {
    protected final C context;

    public ModelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }
}
