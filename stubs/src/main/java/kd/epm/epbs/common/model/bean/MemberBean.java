// Stand-in for the maker's base-service module (kd.epm.epbs.common): a dimension member, linked to its parent and children.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.epbs.common.enums.RangeEnum;

public class MemberBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final long dimensionId;
    private final String showNumber;
    private final String storageType;
    private final Long viewId;
    private ViewBean viewBean;
    private final boolean share;
    private final Long refMemberId;
    private final Long defcurrency;
    private MemberBean parent;
    private MemberBean baseMemberBean;
    private MemberBean defCurrencyBean;
    private final List<MemberBean> children = new ArrayList<>();
    private final List<MemberBean> shareMembers = new ArrayList<>();
    private String shortName;

    public MemberBean(Long id, String number, String name, long dimensionId, String showNumber, String storageType, Long viewId,
            boolean share, Long refMemberId, Long defcurrency) {
        super(id, number, name);
        this.dimensionId = dimensionId;
        this.showNumber = showNumber == null ? number : showNumber;
        this.storageType = storageType;
        this.viewId = viewId;
        this.share = share;
        this.refMemberId = refMemberId;
        this.defcurrency = defcurrency;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public MemberBean getParent() {
        return parent;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public List<MemberBean> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Every descendant, depth first. */
    public List<MemberBean> getAllChildren() {
        List<MemberBean> list = new ArrayList<>();
        walk(this, list::add, false);
        return list;
    }

    public List<MemberBean> getAllChildrenOnlyLeaf() {
        List<MemberBean> list = new ArrayList<>();
        walk(this, list::add, true);
        return list;
    }

    private static void walk(MemberBean m, Consumer<MemberBean> c, boolean leafOnly) {
        for (MemberBean child : m.children) {
            if (!leafOnly || child.isLeaf()) {
                c.accept(child);
            }
            walk(child, c, leafOnly);
        }
    }

    /** The members the range gives from this one. */
    public List<MemberBean> getMembers(RangeEnum range) {
        List<MemberBean> list = new ArrayList<>();
        range.getIter().get(this, list::add);
        return list;
    }

    public String getShortName() {
        return shortName == null ? getNameString() : shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /** The shared members that stand for this member. */
    public List<MemberBean> getShareMembers() {
        return shareMembers;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getStorageType() {
        return storageType;
    }

    public Long getViewId() {
        return viewId;
    }

    public ViewBean getViewBean() {
        return viewBean;
    }

    public boolean isShare() {
        return share;
    }

    public Long getRefMemberId() {
        return refMemberId;
    }

    /** The member a shared member stands for; the member itself when it is not shared. */
    public MemberBean getBaseMemberBean() {
        return baseMemberBean == null ? this : baseMemberBean;
    }

    public Long getDefcurrency() {
        return defcurrency;
    }

    public MemberBean getDefCurrencyBean() {
        return defCurrencyBean;
    }

    void link(MemberBean parent, MemberBean base, MemberBean defCurrency, ViewBean view) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
        this.baseMemberBean = base;
        if (base != null && base != this) {
            base.shareMembers.add(this);
        }
        this.defCurrencyBean = defCurrency;
        this.viewBean = view;
    }

    /** Wires the loaded members of one dimension together. */
    public static void linkAll(java.util.Map<Long, MemberBean> byId, java.util.Map<Long, Long> parentIds,
            java.util.Map<Long, MemberBean> currencies, java.util.Map<Long, ViewBean> views) {
        for (MemberBean m : byId.values()) {
            m.link(byId.get(parentIds.get(m.getId())), m.refMemberId == null || m.refMemberId == 0L ? null : byId.get(m.refMemberId),
                    m.defcurrency == null ? null : currencies.get(m.defcurrency), m.viewId == null ? null : views.get(m.viewId));
        }
    }

    public kd.bos.dataentity.entity.ILocaleString getName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }
}
