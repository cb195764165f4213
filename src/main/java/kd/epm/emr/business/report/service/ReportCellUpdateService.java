/*
 * Checks values posted for several report cells before they are taken, and resolves typed member
 * numbers to dimension members. It works on one sheet manager and context and reports back through
 * three callbacks. updateCommands receives the values to push back to the spread, multiUpdate
 * learns whether the post covers more than one cell, and modified is told that the report changed
 * once a post passes.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Checks values typed or pasted into a report before they are taken, and finds members typed into float cells. */
public class ReportCellUpdateService {
    private final ISheetManager sm;
    private final ReportContext ctx;
    private final IFormView view;
    private final Consumer<List<Map<String, Object>>> updateCommands;
    private final Consumer<Boolean> multiUpdate;
    private final Consumer<Boolean> modified;

    public ReportCellUpdateService(ISheetManager sm, ReportContext ctx, IFormView view, Consumer<List<Map<String, Object>>> updateCommands,
                                   Consumer<Boolean> multiUpdate, Consumer<Boolean> modified) {
        this.sm = sm;
        this.ctx = ctx;
        this.view = view;
        this.updateCommands = updateCommands;
        this.multiUpdate = multiUpdate;
        this.modified = modified;
    }

    /**
     * Values of several cells at once: a value that is not a number in a data cell of a
     * multidimensional area cancels the whole update (the cells are set back); otherwise the report is changed.
     */
    public void beforeMulUpdateCellValue(NotifyEvent e) {
        if (!(e.getCheckParam() instanceof SpreadPostDataInfo)) {
            return;
        }
        List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getCheckParam()).getValues();
        // Called before the check, so it holds even when the update is cancelled.
        multiUpdate.accept(values.size() > 1);
        List<Map<String, Object>> restore = new ArrayList<>();
        List<String> bad = new ArrayList<>();
        for (Map<String, Object> v : values) {
            // "r" and "c" must be numbers; "v" may be absent.
            int r = ((Number) v.get("r")).intValue();
            int c = ((Number) v.get("c")).intValue();
            Object val = v.get("v");
            CellInfo info = new CellInfo(r, c, sm, ctx, true);
            // Only data cells of multidimensional areas outside float cells are checked, and blank
            // values pass. "12", "-3" and "12.5" pass, while "1e3", "+5", ".5" and "1,000" are
            // rejected.
            if (info.isMDCell() && sm.getFloatCellInfo(r, c) == null && val != null && !val.toString().trim().isEmpty()
                    && !val.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
                bad.add(cellName(r, c));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("r", r);
                m.put("c", c);
                // The value still in the sheet, which the spread cell is set back to.
                m.put("v", sm.getSheet().getCell(r, c).getValue());
                restore.add(m);
            }
        }
        if (!bad.isEmpty()) {
            // Cancelling, restoring and the tip go together, and modified is not called in that
            // case.
            e.setCancel(true);
            updateCommands.accept(restore);
            view.showTipNotification(ResManager.loadKDString("单元格%s只能输入数值。", "ReportCellUpdateService_0", "epm-emr-business",
                    String.join(", ", bad)));
            return;
        }
        modified.accept(true);
    }

    private static String cellName(int r, int c) {
        StringBuilder s = new StringBuilder();
        // Uses bijective base 26: column index 27 gives n = 28 and the letter B, then n = 1 and
        // the letter A, so "AB"; with row index 4 the name is "AB5".
        for (int n = c + 1; n > 0; n = (n - 1) / 26) {
            s.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return s.toString() + (r + 1);
    }

    /** The member of the dimension whose number (or name) was typed, or null. */
    public IDimMember getDimMember(String rangeId, String fieldNum, String dimNum, String text) {
        // text must not be null and is trimmed before the lookup; the method returns null when no
        // member of the dimension matches.
        MemberBean mb = EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum, null, text.trim());
        if (mb == null) {
            return null;
        }
        // The member carries its parent's number, or null for a root member.
        DimMember m = new DimMember(mb.getNameString(), mb.getNumber(), mb.getViewId(), null, mb.getParent() == null ? null : mb.getParent().getNumber());
        m.setId(mb.getId());
        return m;
    }

    public IDataAreaSetting area(String rangeId) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // A linear search; an unknown id gives null.
            if (a.getAreaRangeId().equals(rangeId)) {
                return a;
            }
        }
        return null;
    }
}
