// Stand-in for the maker's base-service module (kd.epm.epbs.common): a dimension as the control panel lists it.
package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String memberTreemodel;
    private final boolean readOnly;

    public Dimension(Long id, String number, String name, String memberTreemodel, boolean readOnly) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.memberTreemodel = memberTreemodel;
        this.readOnly = readOnly;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
