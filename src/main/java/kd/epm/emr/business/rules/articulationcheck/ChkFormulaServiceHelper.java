/*
 * Parses, translates and rewrites the formula text of articulation check rules. V formulas are
 * found with V_PATTERN and split into their quoted parameters by VFormulaParser. For the editor,
 * toSigns swaps each V formula for a random sign and stores its text in the page cache, and
 * transToFormulaJudge later swaps the signs back, so a sign can only be resolved through the page
 * cache that was passed when it was made. checkFormula then splits the restored text at its single
 * comparison into the left and right sides of a ChkFormulaModel, while checkFormulaJudge stores a
 * judge formula whole as the left side. The pack methods build the JSON requests (getText,
 * addText, updateText) sent to the editor control.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.ext.form.control.CustomControl;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The formulas of articulation checks. A value is taken by V("@TMP.T1","BIZ","METRIC","field.member",...,
 * "$CELLPOSITION.r.c") (template and cell optional; a multi model has no metric). A rule compares two
 * sides ("left = right", also <>, >=, <=, >, <); a judge formula (IF/AND/OR/NOT...) stands alone.
 * The formula editor shows each V formula as a sign (formula_fx_N / formula_temp_N) whose text is in the page cache.
 */
public class ChkFormulaServiceHelper {
    /**
     * Matches V( followed by any run of quoted parameters, each with optional spaces and comma,
     * then ); V("A","B") matches whole, while a call with an unquoted argument such as V(A) is not
     * matched.
     */
    static final Pattern V_PATTERN = Pattern.compile("V\\((\\s*\"[^\"]*\"\\s*,?)*\\)");
    /**
     * Group 1 is the text between a pair of double quotes, so "Entity.E1" gives Entity.E1.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("\"([^\"]*)\"");
    /**
     * Matches the signs made by getComboSign with prefix formula_fx_ or formula_temp_: exactly
     * eight lowercase hex digits, which is what UUID.toString yields.
     */
    private static final Pattern SIGN_PATTERN = Pattern.compile("formula_(fx|temp)_[0-9a-f]{8}");
    /**
     * The two-character operators come first in the alternation, so in "a >= b" the match is >=
     * rather than > followed by a stray =.
     */
    private static final Pattern COMPARE_PATTERN = Pattern.compile("(>=|<=|<>|!=|=|>|<)");
    /**
     * A word boundary and optional spaces before the parenthesis, in any case: "if (" counts,
     * while a name that only ends in IF, such as XIF(, does not.
     */
    private static final Pattern JUDGE_PATTERN = Pattern.compile("\\b(IF|AND|OR|NOT|ABS|ROUND)\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Prefix of the cell parameter; after it come the row and column joined by a dot, e.g.
     * $CELLPOSITION.3.4.
     */
    private static final String CELL = "$CELLPOSITION.";

    private ChkFormulaServiceHelper() {
    }

    /** One V formula read apart: template, business model, metric, field to member and cell. */
    public static class Formula {
        private String template;
        private String bizModel;
        /**
         * First dotless parameter after the business model; it stays null for a multi model, whose
         * remaining parameters all hold dots.
         */
        private String metric;
        /**
         * Field to member in parameter order; a repeated field keeps its first position but takes
         * the later member.
         */
        private final Map<String, String> formulas = new LinkedHashMap<>();
        /**
         * Both stay null unless a $CELLPOSITION. parameter is present.
         */
        private Integer cellRow;
        private Integer cellCol;

        public String getTemplate() {
            return template;
        }

        public String getBizModel() {
            return bizModel;
        }

        public String getMetric() {
            return metric;
        }

        /**
         * Returns the live map, so a caller's changes show in this Formula.
         */
        public Map<String, String> getFormulas() {
            return formulas;
        }

        public Integer getCellRow() {
            return cellRow;
        }

        public Integer getCellCol() {
            return cellCol;
        }
    }

    /** Reads V formulas. */
    public static class VFormulaParser {
        public static Formula parseVFormula(String vFormula) {
            Formula f = new Formula();
            List<String> params = params(vFormula);
            int i = 0;
            if (i < params.size() && params.get(i).startsWith("@TMP.")) {
                f.template = params.get(i++).substring(5);
            }
            if (i < params.size()) {
                f.bizModel = params.get(i++);
            }
            for (; i < params.size(); i++) {
                String p = params.get(i);
                // This is tested before the dot test because the cell parameter itself contains
                // dots; a row or column that is not an integer makes Integer.valueOf throw
                // NumberFormatException, and a value with no second part throws
                // ArrayIndexOutOfBoundsException.
                if (p.startsWith(CELL)) {
                    String[] rc = p.substring(CELL.length()).split("\\.");
                    f.cellRow = Integer.valueOf(rc[0]);
                    f.cellCol = Integer.valueOf(rc[1]);
                } else if (p.contains(".")) {
                    // Split at the first dot only, so "Entity.A.B" maps field Entity to member
                    // A.B.
                    f.formulas.put(p.substring(0, p.indexOf('.')), p.substring(p.indexOf('.') + 1));
                } else if (f.metric == null) {
                    f.metric = p;
                }
            }
            return f;
        }
    }

    /** The quoted parameters of one V formula, in order. */
    static List<String> params(String vFormula) {
        List<String> list = new ArrayList<>();
        // A null formula is read as empty text and gives an empty list.
        Matcher m = PARAM_PATTERN.matcher(vFormula == null ? "" : vFormula);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    /** The V formulas of a formula text, in order. */
    public static List<String> getVList(String formula) {
        List<String> list = new ArrayList<>();
        Matcher m = V_PATTERN.matcher(formula == null ? "" : formula);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** The V formulas of a text as formula objects (other function names give none). */
    public static List<IFormula> getIFormulaList(String text, String name) {
        List<IFormula> list = new ArrayList<>();
        // Any function name other than the V name yields an empty list.
        if (!VFormula.getVName().equals(name)) {
            return list;
        }
        for (String v : getVList(text)) {
            List<ParamItem> items = new ArrayList<>();
            List<String> ps = params(v);
            for (String p : ps) {
                // The template parameter is left out, so each VFormula's items begin with the
                // business model.
                if (!p.startsWith("@TMP.")) {
                    items.add(new ParamItem(p));
                }
            }
            list.add(new VFormula(items));
        }
        return list;
    }

    /** A judge formula uses functions (IF, AND, OR...) instead of comparing two sides. */
    public static boolean isJudgeFormula(String formula) {
        // Quoted parameters are blanked first, so a member number such as "IF(" inside a V formula
        // cannot make a comparison rule look like a judge formula.
        return formula != null && JUDGE_PATTERN.matcher(formula.replaceAll("\"[^\"]*\"", "")).find();
    }

    /** Whether the pool holds a formula other than V (a judge formula's functions). */
    public static boolean includeExcelFormula(FormulaPoolManager poolMng) {
        // Returns at the first pool entry that is not a VFormula; an empty pool gives false.
        for (IFormula f : poolMng) {
            if (!(f instanceof VFormula)) {
                return true;
            }
        }
        return false;
    }

    /** A new sign for a formula of the editor ("formula_fx_" + 8 hex digits). */
    public static String getComboSign(String prefix) {
        // UUID text in lowercase hex without dashes, first eight characters; with prefix
        // formula_fx_ this gives e.g. formula_fx_3f2a9c01, which SIGN_PATTERN matches.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /** The formula with each V formula in words: template, model, metric and members. */
    public static String translateChkformla(String formula, long modelId) {
        // Null gives empty text; text outside the V formulas is copied unchanged by appendTail.
        if (formula == null) {
            return "";
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        StringBuffer sb = new StringBuffer();
        Matcher m = V_PATTERN.matcher(formula);
        while (m.find()) {
            Formula f = VFormulaParser.parseVFormula(m.group());
            // Names come from the model cache; an unknown model or metric falls back to its
            // number, and members are always shown by number. Example:
            // V("@TMP.T1","BIZ","M","Entity.E1") becomes [T1|model name.metric name,Entity=E1].
            BizModelBean biz = f.getBizModel() == null ? null : cache.getBizModelByNum(f.getBizModel());
            StringBuilder t = new StringBuilder("[");
            if (f.getTemplate() != null) {
                t.append(f.getTemplate()).append('|');
            }
            t.append(biz == null ? f.getBizModel() : biz.getName());
            if (f.getMetric() != null) {
                IBizModelDim metric = biz == null ? null : biz.getBizModelDim(f.getMetric());
                t.append('.').append(metric == null ? f.getMetric() : metric.getName());
            }
            f.getFormulas().forEach((k, v) -> t.append(',').append(k).append('=').append(v));
            t.append(']');
            // The text is quoted so that a $ or backslash in a name is copied literally instead of
            // being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(t.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Asks the editor control for its text (the answer comes back as its getText event). */
    public static JSONObject packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        return data;
    }

    /** Asks the editor control of the view (when it has one) for its text; returns the request. */
    public static JSONObject packGetText(IFormView view) {
        JSONObject data = packGetText();
        // The request is sent only when the control with key formulasettingtext is a
        // CustomControl; it is returned either way.
        Object c = view.getControl("formulasettingtext");
        if (c instanceof CustomControl) {
            ((CustomControl) c).setData(data);
        }
        return data;
    }

    /** Adds a formula sign with its shown text to the editor. */
    public static JSONObject packAddText(String sign, String text) {
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("sign", sign);
        data.put("text", text);
        return data;
    }

    /** The editor text of a stored rule: each V formula becomes a sign (cached), then "left compare right". */
    public static JSONObject packFormula(ChkFormulaModel model, IPageCache pageCache) {
        // Left signs, comparison and right signs are joined by spaces; a null comparison or side
        // leaves an empty slot, and trim removes only the outer spaces, so a rule with only a left
        // side gives just its signs.
        String text = toSigns(model.getLformulatemp(), pageCache) + " " + (model.getComparetype() == null ? "" : model.getComparetype())
                + " " + toSigns(model.getRformulatemp(), pageCache);
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", text.trim());
        return data;
    }

    /** The editor text of a stored judge formula. */
    public static JSONObject buildJudgeFormula(ChkFormulaModel model, IPageCache pageCache) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        // Only the left side is read, because checkFormulaJudge stores a judge formula there.
        data.put("data", toSigns(model.getLformulatemp(), pageCache));
        return data;
    }

    /**
     * Each call makes fresh signs and adds new cache entries, so reopening a rule does not reuse
     * earlier signs.
     */
    private static String toSigns(String formula, IPageCache pageCache) {
        if (formula == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Matcher m = V_PATTERN.matcher(formula);
        while (m.find()) {
            String v = m.group();
            Formula f = VFormulaParser.parseVFormula(v);
            String sign = getComboSign(f.getTemplate() == null ? "formula_fx_" : "formula_temp_");
            if (f.getTemplate() != null) {
                // For a templated V formula the main entry drops the first parameter:
                // V("@TMP.T1","BIZ","M") is cached as V("BIZ","M"), while the full text and the
                // template number go under the sign plus formula_withtemp and formula_temp.
                pageCache.put(sign, "V(" + v.substring(v.indexOf(',') + 1));
                pageCache.put(sign + "formula_withtemp", v);
                pageCache.put(sign + "formula_temp", f.getTemplate());
            } else {
                pageCache.put(sign, v);
            }
            // A sign holds only letters, digits and underscores, so it needs no quoteReplacement.
            m.appendReplacement(sb, sign);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The editor text again, keeping only the signs whose formula is still cached. */
    public static String rebuildDatabyFormula(String text, IPageCache pageCache, long modelId) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SIGN_PATTERN.matcher(text);
        while (m.find()) {
            // The text must not be null. A sign with no cache entry is replaced by nothing and
            // everything else is kept: "formula_fx_aaaaaaaa + formula_fx_bbbbbbbb" with only the
            // first sign cached gives "formula_fx_aaaaaaaa + ".
            m.appendReplacement(sb, pageCache.get(m.group()) == null ? "" : m.group());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** See transToFormulaJudge. */
    public static Object[] changeVFuntionToNumber(String formula, IPageCache pageCache) {
        // Passes a throwaway FormulaBuilder and StringBuilder, so only the returned array carries
        // the result.
        return transToFormulaJudge(formula, pageCache, new FormulaBuilder(), new StringBuilder());
    }

    /**
     * Replaces each sign of the editor text by its formula: [0] the text with the template-free
     * formulas, [1] the same text (what is checked), [2] the text with the template marks kept.
     */
    public static Object[] transToFormulaJudge(String text, IPageCache pageCache, FormulaBuilder fb, StringBuilder checkFormula) {
        // plain is filled by appendReplacement, while withTemp is built by hand from the end of
        // the last match, because a Matcher keeps a single append position.
        StringBuffer plain = new StringBuffer();
        StringBuilder withTemp = new StringBuilder();
        Matcher m = SIGN_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            String f = pageCache.get(m.group());
            // A sign with no cached formula stops the whole translation with a KDBizException that
            // names the sign.
            if (f == null) {
                throw new KDBizException(ResManager.loadKDString("公式“%s”不存在。", "ChkFormulaServiceHelper_0", "epm-emr-business", m.group()));
            }
            String t = pageCache.get(m.group() + "formula_withtemp");
            // A sign that toSigns made for a templated formula has a formula_withtemp entry; other
            // signs fall back to the cached formula.
            withTemp.append(text, last, m.start()).append(t == null ? f : t);
            last = m.end();
            // Quoted because cached formulas contain $CELLPOSITION, which appendReplacement would
            // otherwise read as an illegal group reference.
            m.appendReplacement(plain, Matcher.quoteReplacement(f));
            // fb and checkFormula receive the template-free formulas in sign order.
            fb.add(f);
        }
        m.appendTail(plain);
        withTemp.append(text.substring(last));
        checkFormula.append(plain);
        // Example: "formula_temp_aaaaaaaa > 0" with V("@TMP.T1","BIZ","M") behind the sign gives
        // V("BIZ","M") > 0 in elements 0 and 1, and V("@TMP.T1","BIZ","M") > 0 in element 2.
        return new Object[]{plain.toString(), plain.toString(), withTemp.toString()};
    }

    /** The formula text with the V formulas taken out (so only operators and numbers remain). */
    public static String removeTextFormulaItem(String formula) {
        // Each V formula becomes 0: V("B","M") + 5 > 3 gives 0 + 5 > 3; null gives empty text.
        return V_PATTERN.matcher(formula == null ? "" : formula).replaceAll("0");
    }

    /** The formula of a transToFormulaJudge result, template marks kept. */
    public static String getFormulaFromObjectResult(Object[] result) {
        // String.valueOf turns a null element into the text null.
        return String.valueOf(result[2]);
    }

    /** A judge formula must hold at least one V formula. */
    public static void checkCanExcecute(Object[] result) {
        // Reads element 1, the template-free text, and throws when no V formula is left in it.
        if (getVList(String.valueOf(result[1])).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("判断公式至少需要一个取数公式。", "ChkFormulaServiceHelper_1", "epm-emr-business"));
        }
    }

    /** Stores a judge formula as the rule's left side (no right side, no comparison). */
    public static void checkFormulaJudge(Object[] result, ChkFormulaModel model) {
        // Both left fields take the templated text from element 2; the comparison type is left as
        // it was.
        model.setLeftformula(String.valueOf(result[2]));
        model.setLformulatemp(String.valueOf(result[2]));
        model.setRightformula(null);
        model.setRformulatemp(null);
    }

    /** Splits "left compare right" into the rule's two sides and comparison; a formula without exactly one comparison is refused. */
    public static void checkFormula(String text, IPageCache pageCache, ChkFormulaModel model, String formula) {
        // The templated text (element 2) is what gets split, so the template marks are kept on
        // both sides.
        String expr = getFormulaFromObjectResult(transToFormulaJudge(text, pageCache, new FormulaBuilder(), new StringBuilder()));
        // Quoted parameters are emptied before the search so that operator characters inside a
        // member number are not taken as the comparison.
        String outside = expr.replaceAll("\"[^\"]*\"", "\"\"");
        Matcher m = COMPARE_PATTERN.matcher(outside);
        if (!m.find()) {
            throw new KDBizException(ResManager.loadKDString("公式缺少比较符。", "ChkFormulaServiceHelper_2", "epm-emr-business"));
        }
        int start = m.start();
        int end = m.end();
        String compare = m.group();
        // A second match means more than one comparison, e.g. a = b = c, which is refused.
        if (m.find()) {
            throw new KDBizException(ResManager.loadKDString("公式只能有一个比较符。", "ChkFormulaServiceHelper_3", "epm-emr-business"));
        }
        String left = expr.substring(0, start).trim();
        String right = expr.substring(end).trim();
        // A comparison at either end, such as "= b", leaves one side empty and is refused.
        if (left.isEmpty() || right.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("比较符两边都需要公式。", "ChkFormulaServiceHelper_4", "epm-emr-business"));
        }
        model.setLformulatemp(left);
        model.setRformulatemp(right);
        model.setLeftformula(left);
        model.setRightformula(right);
        // != is stored as <>, so the model always holds <> for inequality.
        model.setComparetype("!=".equals(compare) ? "<>" : compare);
    }

    /** Keeps the rule in the page cache. */
    public static void cacheChkFormulaModel(IPageCache pageCache, ChkFormulaModel model) {
        // Stored as bytes under key checkmodel with putBigObject.
        pageCache.putBigObject("checkmodel", ObjectSerialUtil.toByteSerialized(model));
    }

    /** Dimensions of the business model a V formula may leave empty in a multi model: the common ones (entity, year, period, scenario, currency, version). */
    public static Set<String> getCommonDimNums(long modelId, Long businessModelId, Long rptSchemeId, long bizModelId) {
        Set<String> nums = new HashSet<>();
        // An unknown business model id gives an empty set; only the six listed dimension types are
        // collected, by number.
        BizModelBean biz = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (biz == null) {
            return nums;
        }
        for (IBizModelDim d : biz.getBizModelDimCollection()) {
            DimTypeEnum t = d.getDimType();
            if (t == DimTypeEnum.Entity || t == DimTypeEnum.Year || t == DimTypeEnum.Period || t == DimTypeEnum.Scenario
                    || t == DimTypeEnum.Currency || t == DimTypeEnum.Version) {
                nums.add(d.getNumber());
            }
        }
        return nums;
    }
}
