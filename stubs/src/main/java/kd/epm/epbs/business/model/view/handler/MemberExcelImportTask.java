// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.handler): background job importing dimension members.
package kd.epm.epbs.business.model.view.handler;

import kd.epm.epbs.business.impor.ExcelImportTask;

public abstract class MemberExcelImportTask extends ExcelImportTask {
}
