// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Whom a message box calls back when a person answers it. */
public class ConfirmCallBackListener implements java.io.Serializable {
    private final String callBackId;
    private final transient IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
