// Stand-in for the maker's data platform (kd.epm.epdm.business.etl): EtlRunningConfigService.
package kd.epm.epdm.business.etl;

public class EtlRunningConfigService {
}
