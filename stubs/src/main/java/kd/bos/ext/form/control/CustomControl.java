// Stand-in for the host platform (kd.bos): custom (client-rendered) control of the in-memory form runtime; data goes to the client.
package kd.bos.ext.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setData", com.alibaba.fastjson.JSON.parse(com.alibaba.fastjson.JSON.toJSONString(data))); // the client gets the data as JSON
    }
}
