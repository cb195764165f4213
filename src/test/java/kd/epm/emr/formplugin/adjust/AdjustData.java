/*
 * Holds the fixtures shared by the adjustment tests as JSON fragments that are spliced into a
 * BaseData script. run() rewrites that script before running it, and list() opens the adjustment
 * list with PERIOD's records loaded and FILTER's choices replayed. Each fragment is a run of
 * object members without braces, so extra data passed in must have the same form.
 */
package kd.epm.emr.formplugin.adjust;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * Shared data of the adjustment tests: model M1 / business model BM1 of BaseData (multidimensional here, so
 * an adjustment's sheet spreads its dimensions), BM1's root catalog spreading Entity and Currency, and in FY2025/M02
 * adjustment EL01 (saved, 250 from E01 to E02) and EL02 (audited).
 */
final class AdjustData {
    /**
     * ADJ01 (status B) and ADJ02 (status C) sit in year 202, period 302, apart from PERIOD's 203 /
     * 303.
     */
    static final String ADJUSTS = "\"emr_rptadjust\": ["
            + "{\"id\": 7001, \"number\": \"ADJ01\", \"name\": \"Adjust 1\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 502, \"year\": 202, \"period\": 302, \"entity\": 102, \"status\": \"B\"},"
            + "{\"id\": 7002, \"number\": \"ADJ02\", \"name\": \"Adjust 2\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 502, \"year\": 202, \"period\": 302, \"entity\": 103, \"status\": \"C\"}]";

    /**
     * Catalog 7500 spreads dimension 11 and then 14 by dseq. EL01's two entries share group 1: a
     * debit of 250 on entity 102 and a credit of 250 on 103, with summoney +250 and -250, so the
     * group nets to zero.
     */
    static final String PERIOD = "\"emr_adjustcatalog_new\": [{\"id\": 7500, \"model\": 1, \"bizmodel\": 31, \"number\": \"root\", \"name\": \"All\","
            + " \"dimset\": [{\"id\": 7510, \"dimension\": 11, \"iscommonview\": false, \"dseq\": 1}, {\"id\": 7511, \"dimension\": 14, \"iscommonview\": false, \"dseq\": 2}]}],"
            + "\"emr_rptadjust\": ["
            + "{\"id\": 7601, \"number\": \"EL01\", \"name\": \"Loan elimination\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 0, \"year\": 203, \"period\": 303,"
            + " \"subjecttype\": 11, \"belongsubject\": 101, \"adjustcatalog\": 7500, \"status\": \"B\", \"linkcreatetype\": \"0\", \"entrysource\": \"1\"},"
            + "{\"id\": 7602, \"number\": \"EL02\", \"name\": \"Sales elimination\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 0, \"year\": 203, \"period\": 303,"
            + " \"subjecttype\": 11, \"belongsubject\": 101, \"adjustcatalog\": 7500, \"status\": \"C\", \"linkcreatetype\": \"0\", \"entrysource\": \"1\"}],"
            + "\"emr_rptadjustentry\": ["
            + "{\"id\": 7701, \"adjust\": 7601, \"model\": 1, \"bizmodel\": 31, \"islink\": \"0\", \"showseq\": 1, \"groupnum\": 1, \"dseq\": 1, \"description\": \"Loan out\","
            + " \"emr_entity\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"emr_currency\": {\"$ref\": \"epbs_currencymembertree\", \"id\": 402}, \"debit\": 250, \"summoney\": 250},"
            + "{\"id\": 7702, \"adjust\": 7601, \"model\": 1, \"bizmodel\": 31, \"islink\": \"0\", \"showseq\": 2, \"groupnum\": 1, \"dseq\": 2, \"description\": \"Loan in\","
            + " \"emr_entity\": {\"$ref\": \"emr_structofentity\", \"id\": 103}, \"emr_currency\": {\"$ref\": \"epbs_currencymembertree\", \"id\": 402}, \"credit\": 250, \"summoney\": -250}]";

    /** A member of the process dimension, which a new adjustment's basic info asks for. */
    static final String PROCESS = "\"epbs_processmembertree\": [{\"id\": 602, \"number\": \"CADJ\", \"name\": \"Consolidated adjustment\", \"model\": 1}]";

    /** The user's choices on the adjustment list: BM1, the entity dimension and its view, FY2025/M02, the whole entity tree and the root catalog. */
    static final String FILTER = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"set\": \"mainentity\", \"value\": 11},"
            + " {\"set\": \"mainentityview\", \"value\": 41}, {\"set\": \"year\", \"value\": 203}, {\"set\": \"period\", \"value\": 303},"
            + " {\"node\": \"101\", \"on\": \"treeviewap_entity\"}, {\"node\": \"7500\", \"on\": \"treeviewap_catalog\"}";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AdjustData() {
    }

    /**
     * These are plain string replacements on the script text. If BaseData's text stops containing
     * exactly these substrings, nothing is replaced and no error is raised. View 44 is placed
     * first in the existing epbs_dimensionview array.
     */
    static Host run(String extra, String form, String params, String steps) {
        // BM1 multidimensional; the currency dimension has a default view, as a new adjustment needs
        return BaseData.run(BaseData.script(extra, form, params, steps).replace("\"type\": \"2\"", "\"type\": \"1\"")
                .replace("\"epbs_dimensionview\": [", "\"epbs_dimensionview\": [{\"id\": 44, \"number\": \"CV\", \"name\": \"Currency view\", \"dimension\": 14},"));
    }

    /** The adjustment list (a page of the app menu) with the period's adjustments, the filter chosen, then the steps. */
    static Host list(String extra, String steps) {
        // A comma is added only when extra or steps is non-empty, so empty strings still leave
        // valid JSON.
        return run(PERIOD + (extra.isEmpty() ? "" : "," + extra), "emr_adjust_list", "", FILTER + (steps.isEmpty() ? "" : ", " + steps));
    }
}
