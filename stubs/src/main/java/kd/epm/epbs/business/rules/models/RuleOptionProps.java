// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): an option (value, label, number) of the rule designer.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

public class RuleOptionProps implements Serializable {
    private String value;
    private String label;
    private String number;

    public RuleOptionProps() {
    }

    public RuleOptionProps(String value, String label, String number) {
        this.value = value;
        this.label = label;
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
