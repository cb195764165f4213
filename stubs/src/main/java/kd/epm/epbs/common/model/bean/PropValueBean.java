// Stand-in for the maker's base-service module (kd.epm.epbs.common): a value of a dimension property.
package kd.epm.epbs.common.model.bean;

public class PropValueBean extends BaseBean implements IPropValue {

    private static final long serialVersionUID = 1L;
    private final long propId;

    public PropValueBean(Long id, String number, String name, long propId) {
        super(id, number, name);
        this.propId = propId;
    }

    public long getPropId() {
        return propId;
    }
}
