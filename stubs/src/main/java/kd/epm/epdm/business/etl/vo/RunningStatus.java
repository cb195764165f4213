// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.vo): RunningStatus.
package kd.epm.epdm.business.etl.vo;

public class RunningStatus {
}
