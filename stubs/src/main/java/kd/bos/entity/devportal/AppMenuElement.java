// Stand-in for the host platform (kd.bos): a menu entry of an app.
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement implements java.io.Serializable {
    private final String id;
    private final LocaleString name;
    private final String formId;

    public AppMenuElement(String id, LocaleString name, String formId) {
        this.id = id;
        this.name = name;
        this.formId = formId;
    }

    public LocaleString getName() {
        return name;
    }
}
