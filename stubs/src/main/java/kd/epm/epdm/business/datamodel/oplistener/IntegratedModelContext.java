// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): what a designer action is about.
package kd.epm.epdm.business.datamodel.oplistener;

import kd.bos.form.IFormView;

public class IntegratedModelContext {
    private final IFormView view;
    private final String eventName;
    private final String clickKey;
    private final Object data;
    private final String vueKey;

    public IntegratedModelContext(IFormView view, String eventName, String clickKey, Object data, String vueKey) {
        this.view = view;
        this.eventName = eventName;
        this.clickKey = clickKey;
        this.data = data;
        this.vueKey = vueKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getEventName() {
        return eventName;
    }

    public String getClickKey() {
        return clickKey;
    }

    public Object getData() {
        return data;
    }

    public String getVueKey() {
        return vueKey;
    }
}
