/*
 * Wraps a watchable plug-in as a plain ItemClickListener, so it gets an after-item-click call with
 * no other wiring.
 */
package kd.epm.emr.business.adjust.proxy;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** Passes item clicks to the plug-in and calls its afterItemClick once the click is handled. */
public class PluginItemClickProxy implements ItemClickListener {
    private final IWatchableItemClickPlugin plugin;

    public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The same event object is passed on, so any change the plug-in makes to it is seen by the
        // caller.
        plugin.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        plugin.itemClick(evt);
        // This runs only when itemClick returns normally; if itemClick throws, afterItemClick is
        // skipped.
        plugin.afterItemClick(evt);
    }
}
