/*
 * Works out what expanding or collapsing a row or column header member changes.
 * getChildMemsBySelect finds the header cell under a sheet position through HeadVoHelper. For each
 * header field it builds the member lists of the new rows or columns: children for the expanded
 * field and the row's own member for the other fields. updateParenOpenRowCount runs after rows are
 * added or removed. It walks from a member up through its expanded ancestors by matching each
 * one's parentCellFlag to a cellFlag and changes their open counts by the same amount.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberHelper;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;

/** Expanding header members (first sheet version). */
public class HeadExpandHelper {

    /**
     * Per header field of the selected header cell: the children of the selected member (one level
     * on a double click, all levels otherwise), the row's own member for the other fields; null when
     * the member has no child.
     */
    @SuppressWarnings("unchecked")
    public static List<CellMember>[] getChildMemsBySelect(SpreadInput spreadInput, int r, int c, boolean isDoubleClick) {
        // Null when (r, c) is outside both header areas, has no head object, or has no expandable
        // member there.
        HeadExDto cell = HeadVoHelper.getHeadExDto(r, c, spreadInput.getSheet());
        if (cell == null || cell.getHeadObject() == null || cell.getExpandHeadVo() == null) {
            return null;
        }
        Header header = spreadInput.getSheet().getHeader(cell.isRow());
        // One slot per field of the header the cell belongs to, in the header's field order.
        List<CellMember>[] result = new List[header.getDimNums().size()];
        for (int i = 0; i < result.length; i++) {
            String dim = header.getDimNums().get(i);
            result[i] = new ArrayList<>();
            // The field's member on this row or column, taken out of a relation value when needed.
            MutilHeadVo m = MutilHeadVoHelper.getMember(cell.getHeadObject(), dim, true);
            if (dim.equals(cell.getDimNumber())) {
                // A double click expands one level; otherwise 1000 levels are allowed, which takes
                // in the whole subtree in practice.
                TableMemberHelper.children(spreadInput.getService().getRunning(), dim, m.getNumber(), isDoubleClick ? 1 : 1000, result[i]);
                // A selected member with no children makes the whole result null, even when other
                // fields were already filled.
                if (result[i].isEmpty()) {
                    return null;
                }
                for (CellMember child : result[i]) {
                    // Each child records the parent's cellFlag, so updateParenOpenRowCount can
                    // find the parent again when these rows are later collapsed.
                    child.setParentFlag(m.getCellFlag());
                }
            } else if (m != null) {
                IHeadVo vo = cell.getHeadObject().getSingleDimMember(dim);
                CellMember own = TableMemberHelper.createMember(spreadInput.getService().getRunning(), dim, m.getNumber(), m.getName());
                // The copied member keeps the metric mark of the original value, so it is filed
                // under the metric pseudo-field again when it is rebuilt.
                own.setMetric(vo instanceof RelationHeadVo && ((RelationHeadVo) vo).isMetric());
                result[i].add(own);
            }
        }
        return result;
    }

    /**
     * Searches the head objects from index 0 up to end.
     */
    public static void updateParenOpenRowCount(Header header, MutilHeadVo member, int count, boolean isAdd, int end) {
        updateParenOpenRowCount(header, member, count, isAdd, 0, end);
    }

    /** Adds (isAdd) or takes count from the open rows of the member's expanded parents, found in the head objects start..end. */
    public static void updateParenOpenRowCount(Header header, MutilHeadVo member, int count, boolean isAdd, int start, int end) {
        // The recursion stops at a member without a parent flag (a top-level member); a count
        // below 1 changes nothing.
        if (member == null || count < 1 || member.getParentCellFlag() == null) {
            return;
        }
        String parentFlag = member.getParentCellFlag();
        // One-element arrays hold the match, because the lambda can only capture effectively final
        // locals.
        MutilHeadVo[] parent = new MutilHeadVo[1];
        int[] at = new int[1];
        header.iteratorObjects(start, end, o -> {
            for (Map.Entry<String, IHeadVo> e : o.getAllMemberMap().entrySet()) {
                MutilHeadVo m = MutilHeadVoHelper.getMember(o, e.getKey(), true);
                // The first head object whose member carries the parent flag wins; later matches
                // are ignored.
                if (parent[0] == null && m != null && parentFlag.equals(m.getCellFlag())) {
                    parent[0] = m;
                    at[0] = o.getIndex();
                }
            }
        });
        if (parent[0] != null) {
            // Clamped at 0. Example: when 3 rows are collapsed under a parent with openCount 5, it
            // becomes 2, and a grandparent with 10 becomes 7.
            parent[0].setOpenCount(Math.max(0, parent[0].getOpenCount() + (isAdd ? count : -count)));
            // Continues upward with the same count. The grandparent's search ends at the parent's
            // index, because an ancestor comes before its descendants in the header.
            updateParenOpenRowCount(header, parent[0], count, isAdd, 0, at[0]);
        }
    }
}
