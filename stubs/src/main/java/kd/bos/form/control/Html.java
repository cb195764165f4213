// Stand-in for the host platform (kd.bos): html control of the in-memory form runtime.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setConent", content);
    }
}
