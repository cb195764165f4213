/*
 * Pairs the origin cells and target cells of one mapping row. Rows are built from grid entries,
 * Excel rows and saved JSON, stored by the editor as one JSON array per side, and keyed by their
 * origin cells when checking for duplicate rows.
 */
package kd.epm.emr.business.rules.mapping.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One mapping row: the origin cells mapped to the target cells. */
public class EmrMappingRelationEntryRowVo implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<EmrMappingRelationEntryVo> originEntryVoList;
    private List<EmrMappingRelationEntryVo> targetEntryVoList;

    public EmrMappingRelationEntryRowVo() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public EmrMappingRelationEntryRowVo(List<EmrMappingRelationEntryVo> originEntryVoList, List<EmrMappingRelationEntryVo> targetEntryVoList) {
        // Only the constructors replace null with an empty list, so both sides can be iterated
        // without null checks; the setters store what they are given.
        this.originEntryVoList = originEntryVoList == null ? new ArrayList<>() : originEntryVoList;
        this.targetEntryVoList = targetEntryVoList == null ? new ArrayList<>() : targetEntryVoList;
    }

    public List<EmrMappingRelationEntryVo> getOriginEntryVoList() {
        return originEntryVoList;
    }

    public void setOriginEntryVoList(List<EmrMappingRelationEntryVo> originEntryVoList) {
        this.originEntryVoList = originEntryVoList;
    }

    public List<EmrMappingRelationEntryVo> getTargetEntryVoList() {
        return targetEntryVoList;
    }

    public void setTargetEntryVoList(List<EmrMappingRelationEntryVo> targetEntryVoList) {
        this.targetEntryVoList = targetEntryVoList;
    }

    /** What identifies the row: its origin cells, field by field ("fieldId=member or value;"). */
    public String originUniqueKey() {
        // The key depends on cell order, so the same origins in a different field order give a
        // different key. For example, cells (101, A) and (102, 5) give 101=A;102=5; and a missing
        // member or value appears as null.
        StringBuilder sb = new StringBuilder();
        for (EmrMappingRelationEntryVo vo : originEntryVoList) {
            sb.append(vo.getFieldId()).append('=').append(vo.getMemberOrValue()).append(';');
        }
        return sb.toString();
    }
}
