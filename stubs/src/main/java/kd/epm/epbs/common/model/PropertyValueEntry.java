// Stand-in for the maker's base-service module (kd.epm.epbs.common): a property value placed in a template.
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class PropertyValueEntry implements IBaseEntry, Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private final int scope;
    private Long propId = 0L;
    private String filterCondition;

    public PropertyValueEntry(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public Long getPropId() {
        return propId;
    }

    public void setPropId(Long propId) {
        this.propId = propId;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }
}
