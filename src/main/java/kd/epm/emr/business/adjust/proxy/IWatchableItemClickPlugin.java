/*
 * Adds an after-item-click hook to ItemClickListener; PluginItemClickProxy calls it right after
 * itemClick returns.
 */
package kd.epm.emr.business.adjust.proxy;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A plug-in that also hears when a toolbar item click has been handled. */
public interface IWatchableItemClickPlugin extends ItemClickListener {
    void afterItemClick(ItemClickEvent evt);
}
