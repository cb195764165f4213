// Stand-in for the host platform (kd.bos): a varchar field property (string primary keys).
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
