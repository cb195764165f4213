/*
 * Implements the app-independent part of the template member service. It keeps the model id,
 * builds the string maps that pages use to pass members around, and resolves a header entry of any
 * reference type to a member, a property or a plain entry. getMemberEntry relies on the view,
 * dimension member and property lookups that each subclass supplies.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.MemberBean;

/** The part of a template member service common to every app: the model, member maps and entries by type. */
public abstract class TemplateMemberServiceImpl implements ITemplateMemberService {
    private Long modelId;

    /**
     * Leaves the model id null.
     */
    public TemplateMemberServiceImpl() {
    }

    public TemplateMemberServiceImpl(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * The view is ignored here, and the three-argument lookup answers.
     */
    public IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId, Long viewId) {
        return getDimMember(dimNumber, dimMemberNumber, dimMemberId);
    }

    /** A member as the pages pass it around: id, number, name, scope, type (when set), view and parent number. */
    public Map<String, String> getDimMemberMessageMap(Long memberId, String memberNumber, String memberName, int scope,
            String type, Long viewId, String parentNum) {
        Map<String, String> map = new HashMap<>(8);
        // A null id or view still leaves its key in the map, mapped to null. The type is the only
        // key left out, and only when it is null or empty.
        map.put("id", memberId == null ? null : String.valueOf(memberId));
        map.put("number", memberNumber);
        map.put("name", memberName);
        map.put("scope", String.valueOf(scope));
        if (type != null && !type.isEmpty()) {
            map.put("type", type);
        }
        map.put("view", viewId == null ? null : String.valueOf(viewId));
        map.put("parentnum", parentNum);
        return map;
    }

    public IBaseEntry getMemberEntry(QuoteTypeEnum type, String dimNumber, String number, String viewNumber) {
        if (type == null || type == QuoteTypeEnum.MEMBER) {
            // A view is looked up only when a view number is given.
            Long viewId = viewNumber == null ? null : getViewId(dimNumber, viewNumber);
            // Both a missing view number and one that getViewId cannot resolve lead here. For
            // example, an unknown view "v1" gives viewId null, so the member is taken from the
            // model's member cache by its number.
            if (viewId == null && number != null) {
                // a member of a dimension without views is found by its number alone
                MemberBean member = EmrMemberCacheHelper.get(getModelId(), dimNumber).getMember(number);
                // A member the cache lacks is looked up with a null id.
                return getDimMember(dimNumber, number, member == null ? null : member.getId(), null);
            }
            // Reached with a resolved view, or with a null number.
            return getDimMember(dimNumber, number, null, viewId);
        }
        if (type == QuoteTypeEnum.PROPERTY) {
            // Properties are scanned one by one across all dimensions. A null number never
            // matches, so the result is then null.
            for (PropertyEntry p : getAllPropertys(null)) {
                if (number != null && number.equals(p.getNumber())) {
                    return p;
                }
            }
            return null;
        }
        // Any other type, such as variables, metrics or fields, gets a new entry built from the
        // number and the dimension number, with no lookup.
        PropertyEntry entry = new PropertyEntry(null, number, number, dimNumber);
        return entry;
    }
}
