/*
 * Holds the nonzero numeric values edited on one tab, keyed by the position string that
 * ExcelUtils.xy2Pos builds from column and row, in insertion order. A write that converts to zero
 * or fails to parse removes the cell's entry, so only real amounts are kept. The object is
 * serializable so the cache manager can store it in the page cache.
 */
package kd.epm.emr.formplugin.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.epm.epbs.common.util.ExcelUtils;

public class AdjustTabDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, BigDecimal> updateEntryList = new LinkedHashMap<>(16);

    /**
     * Returns the stored value, or null when the entry was removed. For example, "12.50" is stored
     * and returned as 12.5, while "0.00" removes the cell and returns null.
     */
    public BigDecimal updateEntryList(int row, int col, Object value) {
        BigDecimal result = convertToBigDecimal(value);
        if (result == null || BigDecimal.ZERO.compareTo(result) == 0) {
            // xy2Pos takes the column first and the row second, the opposite of this method's
            // parameters.
            updateEntryList.remove(ExcelUtils.xy2Pos(col,row));
            result = null;
        } else {
            updateEntryList.put(ExcelUtils.xy2Pos(col,row), result);
        }

        return result;
    }

    /**
     * A BigDecimal argument is returned as is, without stripping. Null becomes zero, and any other
     * value is parsed from its toString, with null returned on a parse failure. The finally block
     * strips trailing zeros from the result, so "1.200" becomes 1.2.
     */
    private BigDecimal convertToBigDecimal(Object investAmount) {
        if (investAmount instanceof BigDecimal) {
            return (BigDecimal) investAmount;
        }
        BigDecimal bic = BigDecimal.ZERO;
        try {
            bic = investAmount == null ? BigDecimal.ZERO : new BigDecimal(new BigDecimal(investAmount.toString()).toPlainString());
        } catch (Exception e) {
            bic = null;
        } finally {
            bic = bic == null ? null : bic.stripTrailingZeros();
        }
        return bic;
    }

    public boolean isEmpty() {
        return updateEntryList.isEmpty();
    }

    public void forEach(BiConsumer<String, BigDecimal> action) {
        updateEntryList.forEach(action);
    }

    public Map<String, BigDecimal> getUpdateEntryList() {
        return updateEntryList;
    }

    public void setUpdateEntryList(Map<String, BigDecimal> updateEntryList) {
        this.updateEntryList = updateEntryList;
    }
}
