// Stand-in for the maker's base-service module (kd.epm.epbs.common): class POIUtils.
package kd.epm.epbs.common.excelimport;

public class POIUtils {
}
