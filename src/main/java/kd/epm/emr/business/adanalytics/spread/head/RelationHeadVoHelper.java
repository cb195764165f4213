/*
 * Turns a CellMember into the relation header value stored in a head object, with a dimension
 * member inside. The dimension member carries level, leaf state, parent link and display text.
 * Also reads a field's relation value back out of a head object.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;

/** Header values of relation-model (field) rows and columns. */
public class RelationHeadVoHelper {

    /**
     * The header value of a member: the field, its value, and the dimension member that shows it
     * (level, leaf, "+" when it can be expanded); a "more" member keeps its page id as source value.
     */
    public static RelationHeadVo getRDHeaderVo(CellMember m) {
        // Only a "more" member keeps its id as source value, because that id is the key of its
        // cached page.
        RelationHeadVo vo = new RelationHeadVo(m.getFieldNumber(), m.getNumber(), m.isMore() ? m.getId() : null);
        vo.setFieldName(m.getName());
        vo.setMetric(m.isMetric());
        vo.setPage(m.isMore());
        MutilHeadVo dm = new MutilHeadVo(m.getId(), m.getNumber(), m.getName());
        dm.setLevel(m.getLevel());
        // "More" and metric members are treated as leaves, so they never show the "+" expand mark.
        dm.setIsleaf(m.isLeaf() || m.isMore() || m.isMetric());
        dm.setTi(Math.max(0, m.getLevel() - 1));
        // Links the value to the parent cell for open-count updates in HeadExpandHelper.
        dm.setParentCellFlag(m.getParentFlag());
        // buildRowColHeader replaces this random flag with one derived from the row's members.
        dm.setCellFlag(java.util.UUID.randomUUID().toString());
        dm.setMsv((dm.isIsleaf() ? "" : "+  ") + m.getNumber());
        vo.setDimMember(dm);
        return vo;
    }

    /** The relation header value of a field on a head object (or null); with nullIfOther, another kind gives null too. */
    public static RelationHeadVo getMember(HeadObject headObject, String fieldNumber, boolean nullIfOther) {
        IHeadVo vo = headObject == null ? null : headObject.getSingleDimMember(fieldNumber);
        // Null for a null head object, an absent field, or a value of another header kind.
        return vo instanceof RelationHeadVo ? (RelationHeadVo) vo : null;
    }
}
