// Stand-in for the host platform (kd.bos): a text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(null, String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
