// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.model): OlapDetail.
package kd.epm.epdm.business.quota.model;

public class OlapDetail {
}
