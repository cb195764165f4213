// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.datamodel): CatalogF7SelectListener.
package kd.epm.epdm.formplugin.datamodel;

public class CatalogF7SelectListener {
}
