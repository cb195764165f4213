// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Whom a child form calls back when it closes: a plug-in (or its class name) and an action id. */
public class CloseCallBack implements java.io.Serializable {
    private String controllerClassName;
    private String actionId;
    private transient Object plugin;

    public CloseCallBack() {
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.controllerClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String controllerClassName, String actionId) {
        this.controllerClassName = controllerClassName;
        this.actionId = actionId;
    }

    public String getControllerClassName() {
        return controllerClassName;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
