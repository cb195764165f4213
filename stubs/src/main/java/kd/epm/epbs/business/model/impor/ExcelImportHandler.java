// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.impor): ExcelImportHandler.
package kd.epm.epbs.business.model.impor;

public class ExcelImportHandler<D, C> {
}
