// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.importscheme): EPDMImportStartPlugin.
package kd.epm.epdm.formplugin.importscheme;

public class EPDMImportStartPlugin {
}
