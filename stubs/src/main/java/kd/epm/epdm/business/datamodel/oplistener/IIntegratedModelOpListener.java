// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): a listener of designer actions (check, then act).
package kd.epm.epdm.business.datamodel.oplistener;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;

public interface IIntegratedModelOpListener {
    List<IntegratedModelOpEnum> getSupportedOps();

    default void beforeOp(IntegratedModelContext ctx) {
    }

    default void actionOp(IntegratedModelContext ctx) {
    }

    /** Stops the action silently. */
    default void stopOp() {
        throw new StopOpException(null);
    }

    /** Stops the action with a message for the user. */
    default void stopOp(String message) {
        throw new StopOpException(message);
    }

    /** Sends an event to the designer page. */
    static void sendToVue(IntegratedModelContext ctx, Object event) {
        CustomControl control = ctx.getView().getControl(ctx.getVueKey());
        if (control != null) {
            control.setData(event);
        }
    }

    /** Raised by stopOp; the designer catches it. */
    class StopOpException extends KDBizException {
        public StopOpException(String message) {
            super(message == null ? "" : message);
        }
    }
}
