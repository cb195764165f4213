// Stand-in for the host platform (kd.bos): vector (icon) control of the in-memory form runtime.
package kd.bos.form.control;

public class Vector extends Control {
    public void addTips(kd.bos.entity.Tips tips) {
        view.getService(kd.bos.form.IClientViewProxy.class).invokeControlMethod(key, "addTips", tips.getType());
    }

    /** Clicks the icon from code, as a person would. */
    public void click() {
        fireClick();
    }
}
