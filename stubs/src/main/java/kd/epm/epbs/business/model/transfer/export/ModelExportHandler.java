// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.export): ModelExportHandler.
package kd.epm.epbs.business.model.transfer.export;

public class ModelExportHandler<C> {
}
