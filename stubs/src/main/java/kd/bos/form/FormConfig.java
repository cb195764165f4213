// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

import java.util.List;

/** What the form metadata says of a form: its id and the plug-ins bound to it. */
public class FormConfig implements java.io.Serializable {
    private final String formId;
    private final List<String> plugins;

    public FormConfig(String formId, List<String> plugins) {
        this.formId = formId;
        this.plugins = plugins;
    }

    public String getFormId() {
        return formId;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
