// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.export): background job of a model export.
package kd.epm.epbs.business.model.transfer.export;

import kd.bos.schedule.executor.AbstractTask;

public abstract class ModelExportTask extends AbstractTask {
}
