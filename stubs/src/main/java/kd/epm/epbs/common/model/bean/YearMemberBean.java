// Stand-in for the maker's base-service module (kd.epm.epbs.common): a member of the year dimension.
package kd.epm.epbs.common.model.bean;

public class YearMemberBean extends MemberBean {

    private static final long serialVersionUID = 1L;

    public YearMemberBean(Long id, String number, String name, long dimensionId) {
        super(id, number, name, dimensionId, number, null, null, false, null, null);
    }
}
