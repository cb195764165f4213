// Stand-in for the host platform (kd.bos): progress bar control of the in-memory form runtime: while started, each client poll (fireProgress)
// asks the listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        percent = 0;
        record("progress", "start");
    }

    public void stop() {
        running = false;
        record("progress", "stop");
    }

    public int getPercent() {
        return percent;
    }

    /** The client polls the progress: the listeners set it; at 100 the bar stops. */
    public void fireProgress() {
        if (!running) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        record("progress", percent + (evt.getText() == null ? "" : " " + evt.getText()));
        if (percent >= 100) {
            stop();
        }
    }
}
