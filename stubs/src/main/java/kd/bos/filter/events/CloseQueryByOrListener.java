// Stand-in for the host platform (kd.bos): filter event.
package kd.bos.filter.events;

public interface CloseQueryByOrListener {
}
