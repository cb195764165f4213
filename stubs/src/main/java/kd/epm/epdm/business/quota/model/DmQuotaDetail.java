// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.model): DmQuotaDetail.
package kd.epm.epdm.business.quota.model;

public class DmQuotaDetail {
}
