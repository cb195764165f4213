// Stand-in for the host platform (kd.bos): one item of a combo field.
package kd.bos.form.field;

public class ComboItem implements java.io.Serializable {
}
