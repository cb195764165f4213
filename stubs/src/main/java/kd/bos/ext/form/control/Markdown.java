// Stand-in for the host platform (kd.bos): markdown control of the in-memory form runtime.
package kd.bos.ext.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setText", text);
    }
}
