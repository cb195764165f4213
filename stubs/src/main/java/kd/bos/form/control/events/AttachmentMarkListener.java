// Stand-in for the host platform (kd.bos): control event of the in-memory form runtime.
package kd.bos.form.control.events;

/** Listens for attachment marks on a control (no event of it is used by the app). */
public interface AttachmentMarkListener extends java.util.EventListener {
}
