/*
 * Builds header values for dimension members and reads the member of a field back out of a head
 * object. A member read back is either stored directly or wrapped inside a relation-model value.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Header values of dimension members. */
public class MutilHeadVoHelper {

    /** The header value of a dimension member: level, leaf and the text ("+" before a member that has children). */
    public static MutilHeadVo getHeadVo(MemberBean mb) {
        MutilHeadVo vo = new MutilHeadVo(mb.getId(), mb.getNumber(), mb.getNameString());
        // The level counts the member and its ancestors: a root is level 1, and a member with two
        // ancestors is level 3.
        int level = 1;
        for (MemberBean p = mb.getParent(); p != null; p = p.getParent()) {
            level++;
        }
        vo.setLevel(level);
        vo.setIsleaf(mb.isLeaf());
        // The indent is one less than the level, so roots are not indented.
        vo.setTi(level - 1);
        // A random flag is unique on every call, so two values built for the same member never
        // share a cellFlag.
        vo.setCellFlag(java.util.UUID.randomUUID().toString());
        vo.setMsv((mb.isLeaf() ? "" : "+  ") + mb.getNumber());
        return vo;
    }

    /** The dimension member of a head object for a dimension; withRelation also takes it out of a field's value. */
    public static MutilHeadVo getMember(HeadObject headObject, String dimNumber, boolean withRelation) {
        IHeadVo vo = headObject == null ? null : headObject.getSingleDimMember(dimNumber);
        if (vo instanceof MutilHeadVo) {
            return (MutilHeadVo) vo;
        }
        // Without withRelation, a field holding a relation value gives null.
        return withRelation && vo instanceof RelationHeadVo ? ((RelationHeadVo) vo).getDimMember() : null;
    }
}
