// Stand-in for the maker's base-service module (kd.epm.epbs.business.formula.model): a member a calculation is fixed to.
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

public class CalMember implements Serializable {
    private final Long viewId;
    private final String viewNumber;
    private final String parentNumber;
    private final String originNumber;
    private final Long id;
    private final String number;
    private final String name;

    public CalMember(Long viewId, String viewNumber, String parentNumber, String originNumber, Long id, String number, String name) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.parentNumber = parentNumber;
        this.originNumber = originNumber;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getOriginNumber() {
        return originNumber;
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
}
