// Stand-in for the maker's base-service module (kd.epm.epbs.common): walks a member's ancestors.
package kd.epm.epbs.common.util.collection;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.MemberBean;

public class AllParentMemIterable {

    /** The ids of the member's parent, its parent's parent and so on up to the root. */
    public List<Long> getMemberIdList(MemberBean member) {
        List<Long> ids = new ArrayList<>();
        for (MemberBean p = member == null ? null : member.getParent(); p != null; p = p.getParent()) {
            ids.add(p.getId());
        }
        return ids;
    }
}
