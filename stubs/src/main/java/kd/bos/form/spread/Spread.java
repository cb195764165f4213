// Stand-in for the host platform (kd.bos): spread sheet control of the in-memory form runtime; actions posted by the client go to the form's
// ISpreadAction service, commands to the client through the view's client proxy.
package kd.bos.form.spread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo();

    /** What the client posted with the action being handled. */
    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    /**
     * The client posts an action (askExecute, updateCellValue, selectedSpread, getLookupData, f7Click, ...) with its
     * data (selRows, selCols, values, invokeParams, ...): the form's ISpreadAction service handles it.
     */
    public void fireSpreadAction(String action, Map<String, Object> postData) {
        postDataInfo = postData == null ? new SpreadPostDataInfo()
                : JSON.parseObject(JSON.toJSONString(postData), SpreadPostDataInfo.class);
        record("spreadAction", action);
        ISpreadAction handler = view.getService(ISpreadAction.class);
        if (handler == null) {
            return;
        }
        try {
            Method m = handler.getClass().getMethod(action, SpreadEvent.class);
            m.invoke(handler, new SpreadEvent(this, postDataInfo));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("spread action " + action + " is not handled", e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
