/*
 * Inserts one row per child of the member in the clicked cell, directly under the clicked row. It
 * first shifts the lower rows down to make room. The header cell of the clicked column gives the
 * dimension, and the cell's value gives the member number.
 */
package kd.epm.emr.business.datatrace.strategy;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.datatrace.DatatraceFormContext;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Expands the clicked cell of a trace row: a member of a system dimension (a dynamic calculation) or a
 * summed field (a summary) is split into its children, one new row each under the clicked row.
 */
public class ExpandRowsStrategy implements DatatraceFormEventStrategy {
    /**
     * This only chooses which message is returned when there is nothing to expand.
     */
    private final boolean dimensionMember;

    public ExpandRowsStrategy(boolean dimensionMember) {
        this.dimensionMember = dimensionMember;
    }

    @Override
    public String execute(DatatraceFormContext context) {
        ISheet sheet = context.getSheet();
        Integer r = context.getClickRowNum();
        Integer c = context.getClickColNum();
        if (r == null || c == null) {
            return "";
        }
        Cell clicked = sheet.getCell(r, c);
        // Row 0 is the header row, and the dimension id is stored on its cell as a user object.
        Cell head = sheet.getCell(0, c);
        Object value = clicked.getValue();
        String dimNum = null;
        EmrModelCache cache = EmrModelCacheHelper.get(context.getModelId());
        Object dimId = head.getUserObject("dimId");
        // A missing or empty id, or an id unknown to the cache, leaves dimNum null, so nothing is
        // expanded.
        if (dimId != null && !dimId.toString().isEmpty()) {
            DimensionBean dim = cache.getDimensionById(Long.valueOf(dimId.toString()));
            dimNum = dim == null ? null : dim.getNumber();
        }
        MemberBean member = dimNum == null || value == null ? null
                : EpbsThreadCache.findMemberBeanByNum(context.getModelId(), dimNum, null, value.toString());
        List<MemberBean> children = member == null ? null : member.getChildren();
        // When there are no children, the sheet is left as it is and the message explains why.
        if (children == null || children.isEmpty()) {
            return dimensionMember ? ResManager.loadKDString("当前成员没有可展开的下级成员。", "ExpandRowsStrategy_0", "epm-emr-business")
                    : ResManager.loadKDString("当前汇总数据没有可展开的明细。", "ExpandRowsStrategy_1", "epm-emr-business");
        }
        int cols = sheet.getMaxColumnCount();
        int n = children.size();
        // The rows are copied from the bottom up, so a row is read before anything is written over
        // it. For example, with n = 2 and r = 1, row 4 moves to 6 and row 3 to 5 before row 2
        // moves to 4.
        for (int row = sheet.getMaxRowCount() - 1; row > r; row--) {   // the rows below move down
            for (int col = 0; col < cols; col++) {
                RefreshDataStrategy.put(sheet, context.getCellValues(), row + n, col, sheet.getCell(row, col).getValue());
            }
        }
        int insertAt = r + 1;
        for (MemberBean child : children) {
            for (int col = 0; col < cols; col++) {
                // Each new row is a copy of the clicked row, except that the clicked column holds
                // the child's number. For example, a click at row 2 with children X and Y fills
                // rows 3 and 4, and the old row 3 ends up at row 5.
                Object v = col == c ? child.getNumber() : sheet.getCell(r, col).getValue();
                RefreshDataStrategy.put(sheet, context.getCellValues(), insertAt, col, v);
            }
            insertAt++;
        }
        return "";
    }
}
