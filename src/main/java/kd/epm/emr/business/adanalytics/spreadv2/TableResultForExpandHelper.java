/*
 * Builds the table area that opens when a row or column header member is expanded. Each descendant
 * of that member is placed in the expanded dimension, and every other dimension of the header
 * keeps its current member. createTableAreaResult seeds a new page info from the clicked cell. The
 * next-page call reuses a stored page info, and both calls go through build. build fills the
 * opposite axis with every combination of its dimensions. For rows it hands paging to
 * TableMemberPageHelper; for columns it places all kept children at once and attaches the page
 * info.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/** The rows (or columns) an expanded header member opens: its descendants with the rest of its row. */
public class TableResultForExpandHelper {

    /** Null when the member has no child (with data, unless members without data are shown). */
    public static TableAreaResult createTableAreaResult(TableInput tableInput, HeadExDto currentCell, int maxExpandLevel) {
        TableRunningParam p = tableInput.getRunningParam();
        TablePageInfo info = TableMemberPageHelper.newPage(p);
        info.setExpand(true);
        info.setFieldNumber(currentCell.getDimNumber());
        // The level is passed on to TableMemberHelper.children in build and bounds how deep the
        // descendants are listed.
        info.setLevel(maxExpandLevel);
        // Children directly under the expanded member take this flag in build; deeper descendants
        // take their own parent's flag.
        info.setParentFlag(currentCell.getExpandHeadVo().getCellFlag());
        // Every header dimension, the expanded one included, becomes a fixed member. build reads
        // the expanded field's entry as the parent whose children it lists. The cast requires
        // every header entry to be a RelationHeadVo.
        for (Map.Entry<String, IHeadVo> e : currentCell.getHeadObject().getAllMemberMap().entrySet()) {
            info.getFixedMembers().put(e.getKey(), ((RelationHeadVo) e.getValue()).getDimMember().getNumber());
        }
        TableAreaResult result = build(tableInput, currentCell.getRow(), info);
        // Emptiness is judged on the expanded axis only, because build always fills the opposite
        // axis from combine whether or not any child was kept.
        return (currentCell.getRow() ? result.getRowSingleMembers() : result.getColSingleMembers()).isEmpty() ? null : result;
    }

    /**
     * Unlike the first page, an empty page is returned as it is, not as null.
     */
    public static TableAreaResult createTableAreaResultForNextPage(TableInput tableInput, HeadExDto currentCell, TablePageInfo pageInfo) {
        return build(tableInput, currentCell.getRow(), pageInfo);
    }

    private static TableAreaResult build(TableInput tableInput, boolean isRow, TablePageInfo info) {
        TableRunningParam p = tableInput.getRunningParam();
        String field = info.getFieldNumber();
        List<CellMember> children = new ArrayList<>();
        TableMemberHelper.children(p, field, info.getFixedMembers().get(field), info.getLevel(), children);
        List<String> dims = isRow ? p.getRowDims() : p.getColDims();
        List<List<CellMember>> rows = new ArrayList<>();
        Map<String, String> flags = new HashMap<>();
        for (CellMember child : children) {
            List<CellMember> row = new ArrayList<>();
            for (String d : dims) {
                // Example: dims [entity, account] expanded on account with entity fixed to E1 give
                // one row [E1, child] per child.
                row.add(d.equals(field) ? child : TableAreaHelper.member(p, d, info.getFixedMembers().get(d)));
            }
            String parentNumber = parentOf(p, field, child);
            // A descendant deeper than one level finds its parent's flag only if its parent came
            // earlier in the children list; otherwise flags.get yields null.
            child.setParentFlag(parentNumber == null || parentNumber.equals(info.getFixedMembers().get(field)) ? info.getParentFlag() : flags.get(parentNumber));
            // The flag is recorded before the data check, so descendants of a child dropped for
            // having no data still find a parent flag.
            flags.put(child.getNumber(), TableAreaHelper.flag(row, field));
            if (p.isLoadNodataMember() || TableMemberHelper.hasData(p, row)) {
                rows.add(row);
            }
        }
        TableAreaResult result = new TableAreaResult();
        boolean onlyValid = !p.isLoadNodataMember();
        if (isRow) {
            result.getColSingleMembers().addAll(TableMemberHelper.combine(p, p.getColDims(), onlyValid));
            // The position of the expanded field within each row tells the pager which cell holds
            // the child; it is -1 if the field is not a row dimension.
            TableMemberPageHelper.page(p, rows, info, result, field, dims.indexOf(field));
        } else {
            result.getRowSingleMembers().addAll(TableMemberHelper.combine(p, p.getRowDims(), onlyValid));
            result.getColSingleMembers().addAll(rows);
            // Columns are not paged, so every kept child goes in at once.
            result.setPageInfo(info);
        }
        return result;
    }

    /**
     * Returns null when the field is not in the business model, the member is unknown, or the
     * member has no parent.
     */
    private static String parentOf(TableRunningParam p, String field, CellMember child) {
        IBizModelDim f = p.getBizModelBean().getBizModelDim(field);
        MemberBean mb = f == null ? null : f.getMember(child.getNumber());
        return mb == null || mb.getParent() == null ? null : mb.getParent().getNumber();
    }
}
