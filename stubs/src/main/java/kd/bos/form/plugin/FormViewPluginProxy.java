// Stand-in for the host platform (kd.bos): the plug-ins of one view and the calls the host makes on them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import standin.Trace;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }

    /** Calls every plug-in in order; a plug-in's exception is recorded and the next one still runs. */
    public void fire(String what, Consumer<IFormPlugin> call) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) {
            try {
                call.accept(p);
            } catch (RuntimeException | LinkageError e) {
                Trace.error(p.getClass().getName() + "." + what, e);
            }
        }
    }
}
