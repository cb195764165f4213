// Stand-in for the host platform (kd.bos): label control of the in-memory form runtime.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setText", text);
    }
}
