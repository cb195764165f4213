// Stand-in for the maker's base-service module (kd.epm.epbs.common): why a flow is run: to preview or for real.
package kd.epm.epbs.common.integratedmode;

public enum UiDataModeEnum {
    PREVIEW, EXECUTE
}
