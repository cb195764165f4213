// Stand-in for the host platform (kd.bos): spread F7 fill-back arguments.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
}
