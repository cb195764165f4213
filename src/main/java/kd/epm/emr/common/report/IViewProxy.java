/*
 * Lets a page reach its client view proxy through the view's service lookup; implementers supply
 * only getView.
 */
package kd.epm.emr.common.report;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** A page that sends commands to its client controls. */
public interface IViewProxy {
    IFormView getView();

    default IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }
}
