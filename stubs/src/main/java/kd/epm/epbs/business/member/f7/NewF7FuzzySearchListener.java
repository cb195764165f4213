// Stand-in for the maker's base-service module (kd.epm.epbs.business.member.f7): fuzzy search of a member field limited by its F7 parameter.
package kd.epm.epbs.business.member.f7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

public class NewF7FuzzySearchListener {
    private final MemberF7Parameter param;

    private NewF7FuzzySearchListener(MemberF7Parameter param) {
        this.param = param;
    }

    public static NewF7FuzzySearchListener getInstance(MemberF7Parameter param) {
        return new NewF7FuzzySearchListener(param);
    }

    /** Members allowed by the parameter whose number or name contains the text. */
    public List<DynamicObject> search(String text) {
        QFilter like = new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%"));
        return new ArrayList<>(QueryServiceHelper.query(param.getMemberEntity(), "id,number,name",
                new QFilter[]{param.listFilter().toFilter(), like}));
    }
}
