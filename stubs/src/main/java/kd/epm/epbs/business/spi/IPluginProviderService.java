// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi): a form plug-in that sends messages to other open forms.
package kd.epm.epbs.business.spi;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The target is the parent form (when asked for, or when its form id matches) or the child opened with that form id;
 * its view hands out the receiving plug-in as service IConsumerService. Sent to the page's own form id, or with no form
 * id, it goes first to another receiving plug-in of the page itself.
 */
public interface IPluginProviderService<P, R> {
    IFormView getView();

    default CommandParam createCommandParam(String targetFormId, IContext<P> context) {
        return new CommandParam(getView().getPageId(), targetFormId, "receiveMessage", new Object[]{context});
    }

    @SuppressWarnings("unchecked")
    default EpbsOperationResult sendMessage(String targetFormId, IContext context) {
        CommandParam command = createCommandParam(targetFormId, (IContext<P>) context);
        IConsumerService<Object, Object> sibling = getView().getFormShowParameter().getFormId().equals(targetFormId) ? siblingOf(this) : null;
        if (sibling != null) {
            return sibling.receiveMessage(context);
        }
        IFormView parent = getView().getParentView();
        boolean toParent = command.isInvokeParent() || parent != null && targetFormId != null
                && targetFormId.equals(parent.getFormShowParameter().getFormId());
        IFormView target = toParent ? parent
                : getView().getView(InteractivePageUtil.getPageIdAndCache(getView().getPageCache(), targetFormId));
        IConsumerService<Object, Object> consumer = consumerOf(target);
        return consumer == null ? new EpbsOperationResult() : consumer.receiveMessage(context);
    }

    /** Sends to the open pages given by page id; the answer is the last receiver's. */
    @SuppressWarnings("unchecked")
    default EpbsOperationResult sendMessage(String targetFormId, Set<String> pageIds, IContext context) {
        createCommandParam(targetFormId, (IContext<P>) context);
        EpbsOperationResult result = new EpbsOperationResult();
        for (String pageId : pageIds) {
            IFormView target = getView().getView(pageId);
            IConsumerService<Object, Object> consumer = consumerOf(target);
            if (consumer != null) {
                result = consumer.receiveMessage(context);
            }
        }
        return result;
    }

    /** Another plug-in of the sender's own page that receives messages (the right-hand list beside an F7's tree), or null. */
    @SuppressWarnings("unchecked")
    static IConsumerService<Object, Object> siblingOf(IPluginProviderService<?, ?> sender) {
        kd.bos.form.plugin.FormViewPluginProxy proxy = sender.getView().getService(kd.bos.form.plugin.FormViewPluginProxy.class);
        if (proxy != null) {
            for (kd.bos.form.plugin.IFormPlugin p : proxy.getPlugIns()) {
                if (p != sender && p instanceof IConsumerService) {
                    return (IConsumerService<Object, Object>) p;
                }
            }
        }
        return null;
    }

    /** The receiver of a page: its registered consumer service, else its plug-in that receives messages. */
    @SuppressWarnings("unchecked")
    static IConsumerService<Object, Object> consumerOf(IFormView target) {
        if (target == null) {
            return null;
        }
        IConsumerService<Object, Object> consumer = target.getService(IConsumerService.class);
        kd.bos.form.plugin.FormViewPluginProxy proxy = consumer != null ? null : target.getService(kd.bos.form.plugin.FormViewPluginProxy.class);
        if (proxy != null) {
            for (kd.bos.form.plugin.IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof IConsumerService) {
                    consumer = (IConsumerService<Object, Object>) p;
                }
            }
        }
        return consumer;
    }

    default EpbsOperationResult sendMessage(IContext context) {
        IConsumerService<Object, Object> sibling = siblingOf(this);
        if (sibling != null) {
            return sibling.receiveMessage(context);
        }
        IFormView parent = getView().getParentView();
        return sendMessage(parent == null ? null : parent.getFormShowParameter().getFormId(), context);
    }
}
