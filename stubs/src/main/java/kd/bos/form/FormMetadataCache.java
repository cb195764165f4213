// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

import standin.Registry;

/** The form metadata of the host, here the form registry. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, Registry.plugins(formId));
    }
}
