// Stand-in for the maker's base-service module (kd.epm.epbs.common): class UiData.
package kd.epm.epbs.common.integratedmode;

public class UiData {
}
