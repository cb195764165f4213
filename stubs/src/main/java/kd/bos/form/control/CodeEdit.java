// Stand-in for the host platform (kd.bos): code editor control of the in-memory form runtime.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setText", text);
    }

    /** A person types the text into the editor (the client posts it). */
    public void fireTextChange(String text) {
        this.text = text;
        record("text", text);
    }
}
