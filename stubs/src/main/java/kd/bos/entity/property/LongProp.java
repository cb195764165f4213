// Stand-in for the host platform (kd.bos): a long field property (long primary keys).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
