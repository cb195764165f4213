// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): a factor (field with members) of a rule expression.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleFactor implements Serializable {
    private String id;
    private String number;
    private String name;
    private List<RuleMember> members = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public List<RuleMember> getMembers() {
        return members;
    }

    public void setMembers(List<RuleMember> members) {
        this.members = members;
    }
}
