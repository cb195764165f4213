// Stand-in for the maker's base-service module (kd.epm.epbs.common): id, number and name of a metadata item.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.bean.IBean;

public class BaseBean implements Serializable, IBean {

    private static final long serialVersionUID = 1L;
    protected Long id;
    protected String number;
    // Members and dimensions answer getName() with a text per language; the other beans with a plain text.
    protected String name;

    public BaseBean() {
    }

    public BaseBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return name;
    }

    @Override
    public String toString() {
        return number;
    }
}
