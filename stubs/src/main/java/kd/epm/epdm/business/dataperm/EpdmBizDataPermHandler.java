// Stand-in for the maker's data platform (kd.epm.epdm.business.dataperm): EpdmBizDataPermHandler.
package kd.epm.epdm.business.dataperm;

public class EpdmBizDataPermHandler {
}
