// Stand-in for the maker's base-service module (kd.epm.epbs.common): a value of an enumeration.
package kd.epm.epbs.common.model.bean;

public class EnumValueBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public EnumValueBean(Long id, String number, String name) {
        super(id, number, name);
    }

    /** Whether the value has no child values (an enumeration allowing detail offers only leaves). */
    private Boolean leaf = Boolean.TRUE;

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public String getName() {
        return name;
    }
}
