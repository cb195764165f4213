// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.models): one dimension parameter of a rule run.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleParam implements Serializable {
    private Long dimId;
    private List<Long> memberIds = new ArrayList<>();

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds;
    }
}
