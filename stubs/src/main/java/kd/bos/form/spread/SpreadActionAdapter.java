// Stand-in for the host platform (kd.bos): base of spread action handlers.
package kd.bos.form.spread;

public class SpreadActionAdapter {
}
