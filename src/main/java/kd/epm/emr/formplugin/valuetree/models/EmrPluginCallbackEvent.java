/*
 * Serializable generic callback event that adds no fields or logic. Each of its three constructors
 * passes its arguments (a type string, a payload and, optionally, a pk string) straight to
 * PluginCallbackEvent.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;

import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;

public class EmrPluginCallbackEvent<T> extends PluginCallbackEvent<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public EmrPluginCallbackEvent() {
        super();
    }

    public EmrPluginCallbackEvent(String type, T data) {
        super(type, data);
    }

    public EmrPluginCallbackEvent(String type, T data, String pk) {
        super(type, data, pk);
    }

}
