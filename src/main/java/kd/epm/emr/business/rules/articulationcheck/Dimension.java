/*
 * Serializable bean that names a dimension by id, number and name; MemberRangeEntry reads it when
 * it builds the member picker view.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;

/** A dimension named in a rule's member range. */
public class Dimension implements Serializable {
    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps only the locale value of a localized name; a null name clears the field.
     */
    public void setName(kd.bos.dataentity.entity.ILocaleString name) {
        this.name = name == null ? null : name.getLocaleValue();
    }
}
