// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.handler): MemberExcelImportTask.
package kd.epm.epbs.business.model.view.handler;

public class MemberExcelImportTask {
}
