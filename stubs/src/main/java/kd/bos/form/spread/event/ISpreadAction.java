// Stand-in for the host platform (kd.bos): spread actions a plug-in handles.
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
