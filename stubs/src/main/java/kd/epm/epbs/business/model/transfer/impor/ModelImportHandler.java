// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.impor): ModelImportHandler.
package kd.epm.epbs.business.model.transfer.impor;

public class ModelImportHandler<C> {
}
