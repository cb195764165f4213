// Stand-in for the maker's data platform (kd.epm.epdm.business.job): RealTimeJobHelper.
package kd.epm.epdm.business.job;

public class RealTimeJobHelper {
}
