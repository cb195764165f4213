// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): exports the members of a dimension to Excel.
package kd.epm.epbs.formplugin.model.export;

public class MemberExcelExportHelper {
}
