// Stand-in for the maker's data platform (kd.epm.epdm.formplugin.etl): EtlRunningListPlugin.
package kd.epm.epdm.formplugin.etl;

public class EtlRunningListPlugin {
}
