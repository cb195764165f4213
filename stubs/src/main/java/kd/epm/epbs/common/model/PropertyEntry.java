// Stand-in for the maker's base-service module (kd.epm.epbs.common): a property of a dimension placed in a template.
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class PropertyEntry implements IBaseEntry, Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    private final String refDimNumber;
    private int dseq;

    public PropertyEntry(Long id, String name, String number, String refDimNumber) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.refDimNumber = refDimNumber;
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

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getRefDimNumber() {
        return refDimNumber;
    }
}
