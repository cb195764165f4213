/*
 * Supplies the members of the table's fields and matches them against the stored data rows. A
 * field's members are the selected ones or else the distinct values found in the data. combine
 * multiplies the fields' members into row or column combinations and can drop those no data row
 * fits. matches and fits decide whether a stored value falls under a member, counting descendants
 * through the dimension tree. children lists a member's subtree for header expansion.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/** The members of the table's fields: taken from the dimension tree or from the data, and matched against the data. */
public class TableMemberHelper {

    /** A member of field f: with its dimension member (id, level, leaf) when the field has a dimension. */
    public static CellMember createMember(IBizModelDim f, String number, String name) {
        // A field without a dimension, or a number not in it, gives a plain member whose name
        // defaults to the number.
        MemberBean mb = f == null || f.getDimensionId() == null ? null : f.getMember(number);
        if (mb == null) {
            return new CellMember(f == null ? null : f.getNumber(), null, number, name == null ? number : name);
        }
        CellMember m = new CellMember(f.getNumber(), mb.getId(), number, name == null ? mb.getNameString() : name);
        m.setLeaf(mb.isLeaf());
        m.setMemberBean(mb);
        // Level is counted as in MutilHeadVoHelper: a root is 1, and each ancestor adds 1.
        int level = 1;
        for (MemberBean p = mb.getParent(); p != null; p = p.getParent()) {
            level++;
        }
        m.setLevel(level);
        return m;
    }

    public static CellMember createMember(TableRunningParam p, String field, String number, String name) {
        return createMember(p.getBizModelBean().getBizModelDim(field), number, name);
    }

    /** Whether a stored value falls under the member: the member itself or one of its descendants. */
    public static boolean matches(TableRunningParam p, String field, String member, Object value) {
        // A missing stored value or member never matches.
        if (value == null || member == null) {
            return false;
        }
        String v = String.valueOf(value);
        // An exact match is tested first and needs no dimension lookup.
        if (v.equals(member)) {
            return true;
        }
        IBizModelDim f = p.getBizModelBean().getBizModelDim(field);
        MemberBean mb = f == null || f.getDimensionId() == null ? null : f.getMember(member);
        // A leaf matches only its own number, which was already tested.
        if (mb == null || mb.isLeaf()) {
            return false;
        }
        // Example: a stored "E1" matches member "East" when E1 is among the members that
        // getAllChildren returns for East.
        for (MemberBean c : mb.getAllChildren()) {
            if (v.equals(c.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** The members of a field: those chosen, else the values found in the data in their order. */
    public static List<CellMember> membersOf(TableRunningParam p, String field) {
        List<CellMember> chosen = p.getSelectedMembers().get(field);
        if (chosen != null && !chosen.isEmpty()) {
            // The selected list is returned itself, not a copy.
            return chosen;
        }
        // Distinct values in first-seen order: data rows A, B, A give members A, B.
        Set<String> values = new LinkedHashSet<>();
        for (Map<String, Object> row : p.getDataRows()) {
            if (row.get(field) != null) {
                values.add(String.valueOf(row.get(field)));
            }
        }
        List<CellMember> list = new ArrayList<>();
        for (String v : values) {
            list.add(createMember(p, field, v, null));
        }
        return list;
    }

    /** The cross product of the fields' members; with onlyValid, only combinations some data row has. */
    public static List<List<CellMember>> combine(TableRunningParam p, List<String> fields, boolean onlyValid) {
        List<List<CellMember>> rows = new ArrayList<>();
        // Seeded with one empty combination; each field extends every combination by each of its
        // members. Example: 2 orgs and 3 accounts give 6 combinations.
        rows.add(new ArrayList<>());
        for (String field : fields) {
            List<List<CellMember>> next = new ArrayList<>();
            for (List<CellMember> row : rows) {
                for (CellMember m : membersOf(p, field)) {
                    List<CellMember> r = new ArrayList<>(row);
                    r.add(m);
                    // With onlyValid, each partial combination is checked as it grows, so a prefix
                    // without data is dropped before later fields extend it.
                    if (!onlyValid || hasData(p, r)) {
                        next.add(r);
                    }
                }
            }
            rows = next;
        }
        // No fields gives an empty list rather than one empty combination.
        return fields.isEmpty() ? new ArrayList<>() : rows;
    }

    /** Whether some data row fits all the (non-metric) members. */
    public static boolean hasData(TableRunningParam p, List<CellMember> members) {
        for (Map<String, Object> row : p.getDataRows()) {
            if (fits(p, row, members)) {
                return true;
            }
        }
        return false;
    }

    public static boolean fits(TableRunningParam p, Map<String, Object> row, List<CellMember> members) {
        for (CellMember m : members) {
            // Metric and "more" members match every row, so they never exclude data.
            if (!m.isMetric() && !m.isMore() && !matches(p, m.getFieldNumber(), m.getNumber(), row.get(m.getFieldNumber()))) {
                return false;
            }
        }
        return true;
    }

    /** The children of a member down to maxLevel levels, each before its own children. */
    public static void children(TableRunningParam p, String field, String number, int maxLevel, List<CellMember> out) {
        IBizModelDim f = p.getBizModelBean().getBizModelDim(field);
        MemberBean mb = f == null || f.getDimensionId() == null ? null : f.getMember(number);
        // maxLevel 1 gives the direct children only; each recursion lowers it by one.
        if (mb == null || maxLevel <= 0) {
            return;
        }
        // Depth-first: each child is added before its own children.
        for (MemberBean c : mb.getChildren()) {
            out.add(createMember(f, c.getNumber(), c.getNameString()));
            children(p, field, c.getNumber(), maxLevel - 1, out);
        }
    }

    /** The column (field index) of the "more" cell of the header object at index, or -1. */
    public static int isMoreRowByHead(Header header, int index) {
        // The result is an index into the header's field list, or -1 when the object is missing or
        // has no page value.
        HeadObject o = header.get(index, false);
        if (o == null) {
            return -1;
        }
        List<String> dims = header.getDimNums();
        for (int i = 0; i < dims.size(); i++) {
            IHeadVo vo = o.getSingleDimMember(dims.get(i));
            if (vo instanceof RelationHeadVo && ((RelationHeadVo) vo).isPage()) {
                return i;
            }
        }
        return -1;
    }
}
