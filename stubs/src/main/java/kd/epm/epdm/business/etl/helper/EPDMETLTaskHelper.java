// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.helper): EPDMETLTaskHelper.
package kd.epm.epdm.business.etl.helper;

public class EPDMETLTaskHelper {
}
