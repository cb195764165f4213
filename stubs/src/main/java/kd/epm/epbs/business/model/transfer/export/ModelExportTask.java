// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.export): ModelExportTask.
package kd.epm.epbs.business.model.transfer.export;

public class ModelExportTask {
}
