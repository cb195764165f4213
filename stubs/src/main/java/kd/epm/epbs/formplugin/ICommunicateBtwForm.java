// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): pages of one screen sending commands (CommandParam) to each other.
package kd.epm.epbs.formplugin;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

public interface ICommunicateBtwForm {

    /** Handles a command sent to this page; a command a page does not know is dropped. */
    default void dealMsg(CommandParam com) {
    }

    /** Runs after this page handled a command. */
    default void afterDealMsg(CommandParam com) {
    }

    /**
     * Sends a command from a view to the page of its receiver form: a page the view opened, or its parent.
     * Without a receiver (or when none is found) the view itself gets it.
     */
    default void sendMsg(IFormView view, CommandParam com) {
        IFormView target = null;
        if (com.getReceiver() != null) {
            for (String pageId : InteractivePageUtil.getPageId(view.getPageCache(), com.getReceiver())) {
                target = target == null ? view.getView(pageId) : target;
            }
            IFormView parent = view.getParentView();
            if (target == null && parent != null && com.getReceiver().equals(parent.getFormShowParameter().getFormId())) {
                target = parent;
            }
        }
        target = target == null ? view : target;
        for (ICommunicateBtwForm p : pagesOf(target)) {
            p.disPatchMsg(target, com);
        }
    }

    /** Hands the command to the plug-ins of a view. */
    default void disPatchMsg(IFormView view, CommandParam com) {
        for (ICommunicateBtwForm p : pagesOf(view)) {
            p.dealMsg(com);
            p.afterDealMsg(com);
        }
    }

    static java.util.List<ICommunicateBtwForm> pagesOf(IFormView view) {
        java.util.List<ICommunicateBtwForm> pages = new java.util.ArrayList<>();
        FormViewPluginProxy proxy = view == null ? null : view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof ICommunicateBtwForm) {
                    pages.add((ICommunicateBtwForm) p);
                }
            }
        }
        return pages;
    }
}
