// Stand-in for the host platform (kd.bos): list event.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
}
