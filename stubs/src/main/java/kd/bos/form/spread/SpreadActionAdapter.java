// Stand-in for the host platform (kd.bos): base of spread action handlers: holds the plug-in the actions are for.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /** Hook: a subclass handles the client's question. */
    @Override
    public void askExecute(SpreadEvent event) {
    }

    /** Hook: a subclass takes the changed cells. */
    @Override
    public void updateCellValue(SpreadEvent event) {
    }
}
