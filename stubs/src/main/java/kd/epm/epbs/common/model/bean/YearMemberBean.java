// Stand-in for the maker's base-service module (kd.epm.epbs.common): a member of the year dimension.
package kd.epm.epbs.common.model.bean;

public class YearMemberBean extends MemberBean {

    private static final long serialVersionUID = 1L;

    public YearMemberBean(Long id, String number, String name, long dimensionId) {
        super(id, number, name, dimensionId, number, null, null, false, null, null);
    }

    public YearMemberBean(Long id, String number, String name, long dimensionId, String showNumber, String storageType, Long viewId,
            boolean share, Long refMemberId, Long defcurrency) {
        super(id, number, name, dimensionId, showNumber, storageType, viewId, share, refMemberId, defcurrency);
    }
}
