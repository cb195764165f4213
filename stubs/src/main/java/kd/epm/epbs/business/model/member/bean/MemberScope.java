// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.member.bean): a member with its range.
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {
    private final Long id;
    private final String number;
    private final int scope;
    private final boolean include;

    private MemberScope(Long id, String number, int scope, boolean include) {
        this.id = id;
        this.number = number;
        this.scope = scope;
        this.include = include;
    }

    public static MemberScope of(Long id, String number, int scope, boolean include) {
        return new MemberScope(id, number, scope, include);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public boolean isInclude() {
        return include;
    }
}
