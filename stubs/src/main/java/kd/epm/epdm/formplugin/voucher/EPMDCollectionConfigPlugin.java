// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.voucher): EPMDCollectionConfigPlugin.
package kd.epm.epdm.formplugin.voucher;

public class EPMDCollectionConfigPlugin {
}
