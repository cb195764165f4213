/*
 * Keeps the data areas in ISheetManager consistent with the sheet. It checks a range before an
 * area is set on it and refuses row or column operations that would empty an area or touch a fixed
 * report area. It then applies inserts and deletes to every area's range, header members and
 * sequence cells. rowColOperationCheck throws before anything is changed, while
 * adjustMultiAreaSetting applies the operation and collects the sequence cells it deleted.
 * correctionAreaSettings drops areas left with an invalid range and trims headers to the area
 * size.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.RangeModel;

/** Keeps the data areas of a sheet in step when rows or columns are inserted or deleted, and checks new areas. */
public class TemplateAreaManagerHelper {
    /**
     * Sheet user-object key, set to true once an operation changes the size of some area.
     */
    public static final String AREA_CHANGE_FLAG = "area_change_flag";

    /** Areas in sheet order: by first row, then first column. */
    public static void sortAreaSettings(ISheetManager sm) {
        // Sorts the live list in place. Areas with the same first row are ordered by first column.
        sm.getAreaRanges().sort(Comparator.comparingInt((IDataAreaSetting a) -> new RangeModel(a.getAreaRange()).getY_start())
                .thenComparingInt(a -> new RangeModel(a.getAreaRange()).getX_start()));
    }

    /** Null when an area may be set on the range, else why not. */
    public static String setDataAreaBeforeCheck(String range, List<IDataAreaSetting> existing) {
        // A null range is replaced by a non-null marker so it fails with the format message.
        // validateRange returns null for a valid range.
        String invalid = range == null ? "" : ExcelUtils.validateRange(range);
        if (invalid != null) {
            return ResManager.loadKDString("数据区域格式不正确。", "TemplateAreaManagerHelper_0", "epm-emr-business");
        }
        for (IDataAreaSetting a : existing) {
            // The message names the first existing area that overlaps the range.
            if (ExcelUtils.isOverlap(range, a.getAreaRange())) {
                return ResManager.loadKDString("数据区域与区域%s重叠。", "TemplateAreaManagerHelper_1", "epm-emr-business", a.getAreaRange());
            }
        }
        return null;
    }

    /** Refuses to delete every row (or column) of a data area; in a report, refuses any change inside a fixed area. */
    public static void rowColOperationCheck(NotifyEvent event, ISheetManager sm, boolean isReport) {
        if (!(event.getSource() instanceof AskExcuteInfo)) {
            return;
        }
        AskExcuteInfo info = (AskExcuteInfo) event.getSource();
        RowColExcuteEnum m = info.getMethod();
        // Operation 0 means rows; any other value means columns.
        boolean rows = info.getOperation() == 0;
        boolean delete = m == RowColExcuteEnum.DELETEROW || m == RowColExcuteEnum.DELETECOL;
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            RangeModel r = new RangeModel(a.getAreaRange());
            int start = rows ? r.getY_start() : r.getX_start(), end = rows ? r.getY_end() : r.getX_end();
            // Counts the distinct indices of the operation that fall inside the area's span.
            // Example: area rows 3..5 with deletes at 3, 4, 5 and 9 gives 3, which equals the span
            // size, so the delete is refused.
            long inside = info.getOperationdata().stream().filter(i -> i >= start && i <= end).distinct().count();
            if (delete && inside >= end - start + 1) {
                throw new KDBizException(ResManager.loadKDString("不能删除数据区域%s的全部行列。", "TemplateAreaManagerHelper_2", "epm-emr-business", a.getAreaRange()));
            }
            // In a report, even an insert that touches an area is refused unless the area floats
            // on that side.
            if (isReport && inside > 0 && !a.hasFloat(rows)) {
                throw new KDBizException(ResManager.loadKDString("固定区域%s内不能插入或删除行列。", "TemplateAreaManagerHelper_3", "epm-emr-business", a.getAreaRange()));
            }
        }
    }

    /**
     * Moves, grows or shrinks the areas as the rows (columns) of the operation are inserted or
     * deleted, keeps the header members in step, and collects the sequence cells deleted.
     */
    public static void adjustMultiAreaSetting(Set<SequenceInfo> removed, ISheetManager sm, AskExcuteInfo info, boolean isReport) {
        RowColExcuteEnum m = info.getMethod();
        if (m == null) {
            return;
        }
        boolean rows = info.getOperation() == 0;
        boolean insert = m == RowColExcuteEnum.INSERTROW || m == RowColExcuteEnum.INSERTCOL;
        List<Integer> idx = new ArrayList<>(info.getOperationdata());
        // Deletes run from the highest index down, so no deletion moves a row that is still to be
        // deleted. Inserts run from the lowest index up.
        idx.sort(insert ? Comparator.naturalOrder() : Comparator.reverseOrder());
        boolean changed = false;
        for (Iterator<IDataAreaSetting> it = sm.getAreaRanges().iterator(); it.hasNext();) {
            IDataAreaSetting a = it.next();
            for (int i : idx) {
                // The range is re-read for every index, because the previous index may already
                // have moved or resized the area.
                RangeModel r = new RangeModel(a.getAreaRange());
                int start = rows ? r.getY_start() : r.getX_start(), end = rows ? r.getY_end() : r.getX_end();
                int d = insert ? 1 : -1;
                // An index before the area, or an insert exactly at its first row, moves the whole
                // area. An index inside the area resizes it. An index after the area leaves both
                // the area and its sequence cells alone.
                if (i < start || (insert && i == start)) {
                    start += d;
                    end += d;
                } else if (i <= end) {
                    end += d;
                    changed = true;
                    // The header slot at the same offset inside the area is inserted or removed,
                    // so header members stay aligned with the area's rows (columns). Example: rows
                    // 2..4 with a delete at 3 give rows 2..3, and header offset 1 is removed.
                    shiftHeaderObjects(rows ? a.getRowHeaders() : a.getColHeaders(), i - start, insert);
                } else {
                    continue;
                }
                // On delete, a sequence cell on the deleted index is dropped and collected into
                // removed. Cells after the index shift by one, and on insert so do cells at the
                // index.
                for (Iterator<SequenceInfo> s = a.getSequenceInfos().iterator(); s.hasNext();) {
                    SequenceInfo seq = s.next();
                    int p = rows ? seq.getRow() : seq.getCol();
                    if (!insert && p == i) {
                        removed.add(seq);
                        s.remove();
                    } else if (p > i || (insert && p == i)) {
                        if (rows) {
                            seq.setRow(p + d);
                        } else {
                            seq.setCol(p + d);
                        }
                    }
                }
                // Deleting the last remaining row (column) empties the area. The area is removed
                // from the sheet's list, and the remaining indices are skipped for it.
                if (end < start) {
                    it.remove();
                    break;
                }
                // xy2Pos takes the column and then the row. Only the side being changed gets new
                // start and end values; the other side is copied from the old range.
                a.setAreaRange(rows ? ExcelUtils.xy2Pos(r.getX_start(), start) + ":" + ExcelUtils.xy2Pos(r.getX_end(), end)
                        : ExcelUtils.xy2Pos(start, r.getY_start()) + ":" + ExcelUtils.xy2Pos(end, r.getY_end()));
            }
        }
        // Only a resize sets the flag; an area that merely moved does not.
        if (changed) {
            sm.getSheet().putUserObject(AREA_CHANGE_FLAG, Boolean.TRUE);
        }
    }

    private static void shiftHeaderObjects(List<IHeaderInfo> headers, int offset, boolean insert) {
        for (IHeaderInfo h : headers) {
            // Headers shorter than the offset are left as they are. An offset equal to the size
            // lets an insert append at the end.
            if (offset < 0 || offset > h.getHeaderObjects().size()) {
                continue;
            }
            if (insert) {
                // An insert adds an empty (null) member slot; it does not copy a neighbour.
                h.getHeaderObjects().add(offset, null);
            } else if (offset < h.getHeaderObjects().size()) {
                h.getHeaderObjects().remove(offset);
            }
        }
    }

    /** Drops areas whose range is no longer valid and header members lying past the end of their area. */
    public static void correctionAreaSettings(long modelId, Long bizDomainId, ISheetManager sm) {
        // Areas with no range or an invalid one are removed first, so the loop below parses only
        // valid ranges.
        sm.getAreaRanges().removeIf(a -> a.getAreaRange() == null || ExcelUtils.validateRange(a.getAreaRange()) != null);
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            RangeModel r = new RangeModel(a.getAreaRange());
            trim(a.getRowHeaders(), r.getRowSize());
            // In relation list mode, column headers are not trimmed to the column count.
            if (!a.isRelationListMode()) {
                trim(a.getColHeaders(), r.getColSize());
            }
            a.refresh();
        }
    }

    private static void trim(List<IHeaderInfo> headers, int size) {
        for (IHeaderInfo h : headers) {
            // Members are dropped from the end until the header is no longer than the area.
            // Shorter headers are not padded.
            while (h.getHeaderObjects().size() > size) {
                h.getHeaderObjects().remove(h.getHeaderObjects().size() - 1);
            }
        }
    }
}
