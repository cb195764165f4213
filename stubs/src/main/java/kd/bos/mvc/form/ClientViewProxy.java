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

    public ClientViewProxy(String formId) {
        this.formId = formId;
    }

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[] {actionName, param});
        Trace.add("client", "form", formId, "action", actionName, "param", Trace.show(param));
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] {key, methodName, args});
        Trace.add("client", "form", formId, "key", key, "method", methodName, "args", Trace.show(Arrays.asList(args)));
    }

    @Override
    public List<Object[]> getActions() {
        return actions;
    }
}
