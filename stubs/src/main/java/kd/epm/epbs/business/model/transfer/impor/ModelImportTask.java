// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.transfer.impor): background job of a model import.
package kd.epm.epbs.business.model.transfer.impor;

import kd.bos.schedule.executor.AbstractTask;

public abstract class ModelImportTask extends AbstractTask {
}
