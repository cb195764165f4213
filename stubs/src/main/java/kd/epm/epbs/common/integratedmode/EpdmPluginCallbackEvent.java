// Stand-in for the maker's base-service module (kd.epm.epbs.common): a message sent to the integrated-mode page.
package kd.epm.epbs.common.integratedmode;

public class EpdmPluginCallbackEvent<T> extends PluginCallbackEvent<T> {

    private static final long serialVersionUID = 1L;

    public EpdmPluginCallbackEvent(String dataType, T data) {
        super(dataType, data);
    }
}
