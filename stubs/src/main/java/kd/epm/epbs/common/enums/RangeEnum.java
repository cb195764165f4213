// Stand-in for the maker's base-service module (kd.epm.epbs.common): member ranges (the member, its children, its descendants...).
package kd.epm.epbs.common.enums;

import java.util.function.Consumer;

import kd.epm.epbs.common.model.bean.MemberBean;

public enum RangeEnum {
    ONLY(10, "仅成员", (m, c) -> c.accept(m)),
    DIRECTSUB(20, "成员及直接下级", (m, c) -> {
        c.accept(m);
        m.getChildren().forEach(c);
    }),
    DIRECTSUB_EXCLUDE(30, "直接下级", (m, c) -> m.getChildren().forEach(c)),
    ALL(40, "成员及所有下级", (m, c) -> {
        c.accept(m);
        m.getAllChildren().forEach(c);
    }),
    ALL_EXCLUDE(50, "所有下级", (m, c) -> m.getAllChildren().forEach(c)),
    ALL_DETAIL(60, "所有明细下级", (m, c) -> {
        if (m.isLeaf()) {
            c.accept(m);
        }
        m.getAllChildrenOnlyLeaf().forEach(c);
    });

    /** Walks the members a range gives from a member. */
    public interface MemberIter {
        void get(MemberBean member, Consumer<MemberBean> consumer);
    }

    private final int index;
    private final String name;
    private final MemberIter iter;

    RangeEnum(int index, String name, MemberIter iter) {
        this.index = index;
        this.name = name;
        this.iter = iter;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public MemberIter getIter() {
        return iter;
    }

    public static RangeEnum getRangeByVal(String index) {
        return getRangeByVal(kd.epm.epbs.common.util.NumberUtil.toInt(index));
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return ONLY;
    }
}
