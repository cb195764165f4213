// Stand-in for the host platform (kd.bos): control appearance metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
}
