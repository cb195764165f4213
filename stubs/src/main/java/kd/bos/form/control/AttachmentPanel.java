// Stand-in for the host platform (kd.bos): attachment panel control of the in-memory form runtime: keeps the uploaded files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The uploaded files, each a map of name, url, size, ... */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** A person uploads a file (a map of name, url, ...). */
    public void fireUpload(Map<String, Object> attachment) {
        UploadEvent evt = new UploadEvent(this, new Object[] {attachment});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        attachments.add(attachment);
        record("upload", attachment.get("name"));
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }
}
