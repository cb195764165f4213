package kd.epm.emr.business.model.member.export;

import kd.epm.epbs.formplugin.model.export.MemberExcelExportHelper;

/** Exports the members of a dimension of this app to Excel. */
public class EmrMemberExcelExportHelper extends MemberExcelExportHelper {
}
