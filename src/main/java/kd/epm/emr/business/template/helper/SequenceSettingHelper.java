/*
 * Keeps the sequence cells of data areas in step. adjustFromArea removes from every area the cells
 * that adjustMultiAreaSetting collected as deleted, and markSeqAreaCells queues a lock or unlock
 * of each sequence cell on an invoker the caller supplies.
 */
package kd.epm.emr.business.template.helper;

import java.util.List;
import java.util.Set;

import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.SequenceInfo;

/** Sequence-number cells of data areas: they are locked on the sheet and dropped with their rows or columns. */
public class SequenceSettingHelper {

    /** Drops the removed sequence cells from their areas. */
    public static void adjustFromArea(Set<SequenceInfo> removed, List<IDataAreaSetting> areas) {
        for (IDataAreaSetting a : areas) {
            // removeAll matches by SequenceInfo equality; removed cells that an area does not hold
            // leave that area unchanged.
            a.getSequenceInfos().removeAll(removed);
        }
    }

    /** Locks (or unlocks) the sequence cells of every area. */
    public static void markSeqAreaCells(ISheetManager sm, boolean unlock, SpreadEasyInvoker invoker) {
        // Only queues calls: this method neither sets batch mode nor calls startToInvoke, so
        // sending them is left to the caller.
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            for (SequenceInfo s : a.getSequenceInfos()) {
                if (unlock) {
                    invoker.unlockCell(s.getRow(), s.getCol(), 1, 1);
                } else {
                    invoker.lockCell(s.getRow(), s.getCol(), 1, 1);
                }
            }
        }
    }
}
