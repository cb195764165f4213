// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.helper): QuotaHelper.
package kd.epm.epdm.business.quota.helper;

public class QuotaHelper {
}
