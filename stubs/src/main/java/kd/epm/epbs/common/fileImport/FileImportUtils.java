// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FileImportUtils.
package kd.epm.epbs.common.fileImport;

public class FileImportUtils {
}
