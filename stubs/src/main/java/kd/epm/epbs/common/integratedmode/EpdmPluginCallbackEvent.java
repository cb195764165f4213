// Stand-in for the maker's base-service module (kd.epm.epbs.common): class EpdmPluginCallbackEvent.
package kd.epm.epbs.common.integratedmode;

public class EpdmPluginCallbackEvent<T> {
}
