// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.vo): RunningConfig.
package kd.epm.epdm.business.etl.vo;

public class RunningConfig {
}
