// Stand-in for the host platform (kd.bos): spread look-up arguments.
package kd.bos.form.spread;

public class LookUpDataArgs {
}
