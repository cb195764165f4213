/*
 * Shows a report's data cells in an amount unit while the sheet model keeps the original amounts.
 * The unit is a power of ten, stored as text in the page cache under "amountunit". The
 * one-argument doAmountUnitConversion reads it and writes divided values through the invoker. The
 * three-argument one stores a new unit, then either writes back raw values for 0 or runs the
 * first. Values are always read from the sheet model, never from what is shown, so repeating a
 * conversion never divides twice.
 */
package kd.epm.emr.business.report.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.util.RangeModel;

/**
 * The amount unit a report is shown in (the power of ten its amounts are divided by: 0 yuan, 3
 * thousands, 4 ten thousands...), kept in the page cache; the shown values of the data cells follow it
 * while the sheet keeps the amounts in yuan.
 */
public class AmountUnitConversionService {
    private static final String KEY = "amountunit";
    private final IFormView view;
    private final ISheetManager sm;
    private final SpreadEasyInvoker invoker;
    private final long modelId;
    /**
     * Null means every data area.
     */
    private String selAreaId;

    public AmountUnitConversionService(IFormView view, ISheetManager sm, SpreadEasyInvoker invoker, long modelId) {
        this.view = view;
        this.sm = sm;
        this.invoker = invoker;
        this.modelId = modelId;
    }

    /** Limits the conversion to one data area. */
    public void setSelAreaId(String areaId) {
        this.selAreaId = areaId;
    }

    /** The unit's power of ten (0 for yuan). */
    public Integer getAmountUnitEnum(IPageCache cache) {
        String v = cache.get(KEY);
        // No stored unit means yuan; stored text that is not an integer throws
        // NumberFormatException.
        return v == null ? 0 : Integer.valueOf(v);
    }

    public boolean isYuan(IPageCache cache, boolean ignoreArea) {
        return getAmountUnitEnum(cache) == 0;
    }

    /** Shows the data cells in the current unit. */
    public void doAmountUnitConversion(IPageCache cache) {
        int unit = getAmountUnitEnum(cache);
        // Nothing is written for yuan, or without a sheet model or invoker.
        if (unit == 0 || sm == null || invoker == null) {
            return;
        }
        // Example: unit 4 gives divisor 10000.
        BigDecimal divisor = BigDecimal.TEN.pow(unit);
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            if (selAreaId != null && !selAreaId.equals(a.getAreaRangeId())) {
                continue;
            }
            RangeModel r = new RangeModel(a.getAreaRange());
            // Rows run over y and columns over x, both ends inclusive.
            for (int i = r.getY_start(); i <= r.getY_end(); i++) {
                for (int j = r.getX_start(); j <= r.getX_end(); j++) {
                    Cell c = sm.getSheet().getCellNotAdd(i, j);
                    Object v = c == null ? null : c.getValue();
                    // Takes numbers and plain decimal text; text with an exponent, commas or a
                    // leading "+" is left as shown.
                    if (v instanceof Number || (v != null && v.toString().matches("-?\\d+(\\.\\d+)?"))) {
                        // Example: 123456 in unit 4 shows 12.35, kept to two places and rounded
                        // half up.
                        invoker.updataValue(i, j, new BigDecimal(v.toString()).divide(divisor, 2, RoundingMode.HALF_UP));
                    }
                }
            }
        }
    }

    /** Switches to another unit and shows the data cells in it (in yuan again for 0). */
    public void doAmountUnitConversion(int newUnit, IPageCache cache, boolean show) {
        // Stored first, so later reads see the new unit even when show is false.
        cache.put(KEY, String.valueOf(newUnit));
        // Going back to yuan restores the sheet values in every area, ignoring selAreaId; a
        // nonzero unit redraws only when show is true.
        if (newUnit == 0 && sm != null && invoker != null) {
            for (IDataAreaSetting a : sm.getAreaRanges()) {
                RangeModel r = new RangeModel(a.getAreaRange());
                for (int i = r.getY_start(); i <= r.getY_end(); i++) {
                    for (int j = r.getX_start(); j <= r.getX_end(); j++) {
                        Cell c = sm.getSheet().getCellNotAdd(i, j);
                        if (c != null && c.getValue() != null) {
                            invoker.updataValue(i, j, c.getValue());
                        }
                    }
                }
            }
        } else if (show) {
            doAmountUnitConversion(cache);
        }
    }

    /** A closed tab's unit is forgotten. */
    public static void clearAmountUnitCache(IPageCache cache, String tabKey) {
        // Removes both the shared key and a per-tab key; only the shared key is read here.
        cache.remove(KEY);
        cache.remove(KEY + "_" + tabKey);
    }
}
