/*
 * Adds an after-click hook to ClickListener; PluginClickProxy calls it right after click returns.
 */
package kd.epm.emr.business.adjust.proxy;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

/** A plug-in that also hears when a click has been handled. */
public interface IWatchableClickPlugin extends ClickListener {
    void afterClick(EventObject evt);
}
