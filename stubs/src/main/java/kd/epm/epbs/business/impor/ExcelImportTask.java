// Stand-in for the maker's base-service module (kd.epm.epbs.business.impor): ExcelImportTask.
package kd.epm.epbs.business.impor;

public class ExcelImportTask {
}
