// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ExcelFormulaParserHelper.
package kd.epm.epbs.common.formula;

public class ExcelFormulaParserHelper {
}
