// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7): a row picked in a basedata F7.
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class SelectedBaseData implements Serializable {
    private Long id;
    private String number;
    private String name;

    public SelectedBaseData(Long id, String number, String name) {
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

    public String getName() {
        return name;
    }
}
