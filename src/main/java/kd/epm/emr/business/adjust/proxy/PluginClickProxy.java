/*
 * Wraps a watchable plug-in as a plain ClickListener, so the plug-in gets an after-click call with
 * no other wiring.
 */
package kd.epm.emr.business.adjust.proxy;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/** Passes clicks to the plug-in and calls its afterClick once the click is handled. */
public class PluginClickProxy implements ClickListener {
    private final IWatchableClickPlugin plugin;

    public PluginClickProxy(IWatchableClickPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        plugin.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        plugin.click(evt);
        // This runs only when click returns normally; if click throws, afterClick is skipped.
        plugin.afterClick(evt);
    }
}
