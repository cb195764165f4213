// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): the business model an expression item reads.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

public class RuleExpressionModel implements Serializable {
    private String id;
    private String name;
    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
