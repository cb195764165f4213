// Stand-in for the maker's base-service module (kd.epm.epbs.common): a value of an enumeration.
package kd.epm.epbs.common.model.bean;

public class EnumValueBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public EnumValueBean(Long id, String number, String name) {
        super(id, number, name);
    }
}
