// Stand-in for the maker's data platform (kd.epm.epdm.business.dataperm): marks a permission request on data platform rows, where a
// creator may use the rows he created (the creator field is named by custom param "creator_id" of the request).
package kd.epm.epdm.business.dataperm;

public class EpdmBizDataPermHandler {
}
