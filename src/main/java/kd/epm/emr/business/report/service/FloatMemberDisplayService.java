/*
 * Switches how float members appear in the sheet between number, name and both. The choice is
 * stored in the page cache under "floatmemberdisplay" and copied into the report context.
 * invokeFloatMemberDisplay rewrites every cell that carries a float member user object through the
 * invoker, starts the invoke, and then updates which toolbar buttons are enabled.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.report.impl.AutoFloatServiceImpl;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;

/** How float members are shown (number, name, or both), chosen on the toolbar and kept in the page cache. */
public class FloatMemberDisplayService {
    private static final String KEY = "floatmemberdisplay";
    private final IPageCache cache;
    private final ISheetManager sm;
    private final SpreadEasyInvoker invoker;
    private final ReportContext ctx;

    public FloatMemberDisplayService(IPageCache cache, ISheetManager sm, SpreadEasyInvoker invoker, ReportContext ctx) {
        this.cache = cache;
        this.sm = sm;
        this.invoker = invoker;
        this.ctx = ctx;
    }

    public static FloatMemberDisplayEnum getFloatMemberDisplayEnum(IPageCache cache) {
        // Passes NAME as the fallback for a missing stored value.
        return FloatMemberDisplayEnum.getEnumByNumber(cache.get(KEY), FloatMemberDisplayEnum.NAME);
    }

    /** Only the button of another display than the current one can be pressed. */
    public void changeBtnDisplay(IFormView view) {
        // The button of the current display is disabled and the other two are enabled.
        FloatMemberDisplayEnum e = getFloatMemberDisplayEnum(cache);
        view.setEnable(e != FloatMemberDisplayEnum.NAME, "btn_name");
        view.setEnable(e != FloatMemberDisplayEnum.NUMBER, "btn_number");
        view.setEnable(e != FloatMemberDisplayEnum.NAMEANDNUMBER, "btn_default");
    }

    /** Switches the display (btn_name, btn_number, btn_default: name and number) and shows the float members so. */
    public void invokeFloatMemberDisplay(IFormView view, String itemKey) {
        // Any key other than btn_number and btn_name, btn_default included, selects name and
        // number.
        FloatMemberDisplayEnum e = "btn_number".equals(itemKey) ? FloatMemberDisplayEnum.NUMBER
                : "btn_name".equals(itemKey) ? FloatMemberDisplayEnum.NAME : FloatMemberDisplayEnum.NAMEANDNUMBER;
        cache.put(KEY, e.getNumber());
        if (ctx != null) {
            ctx.setDisplayEnum(e);
        }
        List<Map<String, Object>> updates = new ArrayList<>();
        if (sm != null) {
            // Walks the whole table, not one area; null cells are skipped.
            for (List<Cell> row : sm.getSheet().getTable()) {
                for (Cell c : row) {
                    Object member = c == null ? null : c.getUserObject(AutoFloatServiceImpl.FLOAT_MEMBER);
                    if (member != null && invoker != null) {
                        // The stored float member value is used as the member number, and the
                        // cell's "dimnumber" user object names its dimension.
                        invoker.updataValue(c.getRow(), c.getCol(), text(e, member.toString(), c.getUserObject("dimnumber")));
                    }
                }
            }
        }
        if (invoker != null) {
            // Runs once, after all cells have been queued.
            invoker.startToInvoke();
        }
        changeBtnDisplay(view);
    }

    private String text(FloatMemberDisplayEnum e, String number, Object dimNum) {
        // With no context or dimension, or when no member is found, the name falls back to the
        // number, so NAME then shows the number.
        MemberBean mb = ctx == null || dimNum == null ? null : EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum.toString(), null, number);
        String name = mb == null ? number : mb.getNameString();
        switch (e) {
            case NUMBER: return number;
            case NAME: return name;
            // NUMBERANDNAME puts the number first; every other case, NAMEANDNUMBER included, puts
            // the name first, e.g. member 1001 named Cash gives "Cash 1001".
            case NUMBERANDNAME: return number + " " + name;
            default: return name + " " + number;
        }
    }
}
