/*
 * Pairs a check formula text with the V formulas found in it, each turned into a VFormula over all
 * of its quoted parameters. The nested FormulaWithTempMemStr copies what
 * ChkFormulaServiceHelper.VFormulaParser reads from one V formula, so the same rules apply: an
 * optional template, the business model, the metric, field to member numbers and the cell.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.util.Pair;

/** A check formula with its V formulas: the text and the V formulas found in it (each with its own UUID). */
public class VTFormula {
    private final Pair<String, List<IFormula>> pair;

    public VTFormula(String formula) {
        List<IFormula> list = new java.util.ArrayList<>();
        // Unlike ChkFormulaServiceHelper.getIFormulaList, the @TMP. template parameter is kept as
        // the first item; a text without V formulas gives an empty list.
        for (String v : ChkFormulaServiceHelper.getVList(formula)) {
            List<String> ps = ChkFormulaServiceHelper.params(v);
            List<kd.epm.epbs.business.formula.param.ParamItem> items = new java.util.ArrayList<>();
            ps.forEach(p -> items.add(new kd.epm.epbs.business.formula.param.ParamItem(p)));
            list.add(new VFormula(items));
        }
        this.pair = Pair.onePair(formula, list);
    }

    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }

    /**
     * Reads only the argument, not this object's formula.
     */
    public FormulaWithTempMemStr getFormulaToMemStr(String formula) {
        return new FormulaWithTempMemStr(formula);
    }

    /** One V formula read apart: template number, data model number, field to member numbers and the cell. */
    public static class FormulaWithTempMemStr implements Serializable {
        private final String tempNum;
        private final String dataModelNum;
        private final String metricNumber;
        private final Map<String, String> dimToMemNum = new LinkedHashMap<>();
        private final Integer cellRow;
        private final Integer cellCol;

        public FormulaWithTempMemStr(String formula) {
            ChkFormulaServiceHelper.Formula f = ChkFormulaServiceHelper.VFormulaParser.parseVFormula(formula);
            tempNum = f.getTemplate();
            dataModelNum = f.getBizModel();
            metricNumber = f.getMetric();
            // The parser's map is copied, so this object keeps its own field order and members.
            dimToMemNum.putAll(f.getFormulas());
            cellRow = f.getCellRow();
            cellCol = f.getCellCol();
        }

        public String getTempNum() {
            return tempNum;
        }

        public String getDataModelNum() {
            return dataModelNum;
        }

        /**
         * Null when the V formula has no dotless parameter after the business model.
         */
        public String getMetricNumber() {
            return metricNumber;
        }

        public Map<String, String> getDimToMem_Num() {
            return dimToMemNum;
        }

        public Integer getCellRow() {
            return cellRow;
        }

        public Integer getCellCol() {
            return cellCol;
        }
    }
}
