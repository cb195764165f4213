// Stand-in for the host platform (kd.bos): records what a view sends to the client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import standin.Trace;

public class ClientViewProxy implements IClientViewProxy {
    private final String formId;
    private final List<Object[]> actions = new ArrayList<>();
    private final java.util.Map<String, Object> viewStates = new java.util.HashMap<>();

    public ClientViewProxy(String formId) {
        this.formId = formId;
    }

    @Override
    public void addAction(String actionName, Object param) {
        // Actions are kept and never sent or cleared, where the host sends queued actions to the
        // client; getActions lists all since this proxy was created.
        actions.add(new Object[] {actionName, param});
        Trace.add("client", "form", formId, "action", actionName, "param", Trace.show(param));
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] {key, methodName, args});
        Trace.add("client", "form", formId, "key", key, "method", methodName, "args", Trace.show(Arrays.asList(args)));
    }

    /** Data sent back to a control of the client. */
    @Override
    public void postBack(String key, Object data) {
        actions.add(new Object[] {key, "postBack", data});
        Trace.add("client", "form", formId, "key", key, "postBack", Trace.show(data));
    }

    /** What the client last posted of a control's state (a spread's selections, ...). */
    @Override
    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    @Override
    public void setViewState(String key, Object state) {
        viewStates.put(key, state);
    }

    @Override
    public List<Object[]> getActions() {
        return actions;
    }
}
