// Stand-in for the host platform (kd.bos): attachment panel control of the in-memory form runtime.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
