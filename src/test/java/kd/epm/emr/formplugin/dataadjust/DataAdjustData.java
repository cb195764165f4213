/*
 * Shared fixture data and helpers for the data-adjust tests. Each constant is a bare
 * "entity":[rows] JSON pair. Tests join the pairs with commas, and script wraps them into the
 * {"data","form","params","steps"} document that Host.run executes. run clears the store first, so
 * a test sees only the data its own script names. text and assertNoException work on the lines a
 * Host has emitted.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.List;

import org.junit.Assert;

import standin.Host;

/**
 * Data of the data-adjust and merge tests: model M1 (Entity, Year, Period, Currency, Scenario), domain
 * D1 and business model BM1 (entity, year, period, amount; unique on entity, year, period) with two stored rows, an
 * adjust scheme S1 and an input scheme S2 fixing entity E02, and bill DA202401010001 with one row before and one after adjustment.
 */
public final class DataAdjustData {

    /**
     * Dimensions 11 to 15 each name a member tree entity and a dimtype 61 to 65. Each tree has a
     * root with parent 0, and every other member has that root as its parent. Business model 31
     * stores its rows in emr_bm1data, named by dynformid. Its fields 51 to 53 map entity, year and
     * period to dimensions 11 to 13, and 54 (amount) is the metric. The stored rows hold member
     * numbers, not ids. The import tests insert storagetype by replacing the exact text
     * "parent":301, so that text must stay as it is for the period members.
     */
    public static final String MODEL = "\"epbs_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"Model 1\",\"shownumber\":\"M1\",\"srcappnum\":\"emr\"}]"
            + "," + "\"epbs_modelmanager\":[{\"id\":2,\"model\":1,\"user\":1}]"
            + "," + "\"epbs_dimension\":[{\"id\":11,\"number\":\"Entity\",\"name\":\"Entity\",\"model\":1,\"dseq\":1,\"dimtype\":\"Entity\",\"membermodel\":\"emr_structofentity\",\"dtypeid\":{\"$ref\":\"epbs_dimtype\",\"id\":61},\"nonemembernumber\":\"NoEntity\"},{\"id\":12,\"number\":\"Year\",\"name\":\"Year\",\"model\":1,\"dseq\":2,\"dimtype\":\"Year\",\"membermodel\":\"epbs_fymembertree\",\"dtypeid\":{\"$ref\":\"epbs_dimtype\",\"id\":62}},{\"id\":13,\"number\":\"Period\",\"name\":\"Period\",\"model\":1,\"dseq\":3,\"dimtype\":\"Period\",\"membermodel\":\"epbs_periodmembertree\",\"dtypeid\":{\"$ref\":\"epbs_dimtype\",\"id\":63}},{\"id\":14,\"number\":\"Currency\",\"name\":\"Currency\",\"model\":1,\"dseq\":4,\"dimtype\":\"Currency\",\"membermodel\":\"epbs_currencymembertree\",\"dtypeid\":{\"$ref\":\"epbs_dimtype\",\"id\":64}},{\"id\":15,\"number\":\"Scenario\",\"name\":\"Scenario\",\"model\":1,\"dseq\":5,\"dimtype\":\"Scenario\",\"membermodel\":\"epbs_scenariomembertree\",\"dtypeid\":{\"$ref\":\"epbs_dimtype\",\"id\":65}}]"
            + "," + "\"epbs_dimtype\":[{\"id\":61,\"number\":\"Entity\",\"type\":\"Entity\",\"membertreemodel\":\"emr_structofentity\"},{\"id\":62,\"number\":\"Year\",\"type\":\"Year\",\"membertreemodel\":\"epbs_fymembertree\"},{\"id\":63,\"number\":\"Period\",\"type\":\"Period\",\"membertreemodel\":\"epbs_periodmembertree\"},{\"id\":64,\"number\":\"Currency\",\"type\":\"Currency\",\"membertreemodel\":\"epbs_currencymembertree\"},{\"id\":65,\"number\":\"Scenario\",\"type\":\"Scenario\",\"membertreemodel\":\"epbs_scenariomembertree\"}]"
            + "," + "\"epbs_dimensionview\":[{\"id\":41,\"number\":\"V1\",\"name\":\"Group view\",\"dimension\":11,\"groupid\":41,\"isgroup\":true,\"isconsolidation\":true}]"
            + "," + "\"emr_structofentity\":[{\"id\":101,\"number\":\"Entity\",\"name\":\"All entities\",\"dimension\":11,\"parent\":0,\"view\":41,\"model\":1},{\"id\":102,\"number\":\"E01\",\"name\":\"Entity 01\",\"dimension\":11,\"parent\":101,\"view\":41,\"model\":1},{\"id\":103,\"number\":\"E02\",\"name\":\"Entity 02\",\"dimension\":11,\"parent\":101,\"view\":41,\"model\":1}]"
            + "," + "\"epbs_fymembertree\":[{\"id\":201,\"number\":\"Year\",\"name\":\"Years\",\"dimension\":12,\"parent\":0,\"model\":1},{\"id\":202,\"number\":\"FY2024\",\"name\":\"2024\",\"dimension\":12,\"parent\":201,\"model\":1},{\"id\":203,\"number\":\"FY2025\",\"name\":\"2025\",\"dimension\":12,\"parent\":201,\"model\":1}]"
            + "," + "\"epbs_periodmembertree\":[{\"id\":301,\"number\":\"Period\",\"name\":\"Periods\",\"dimension\":13,\"parent\":0,\"model\":1},{\"id\":302,\"number\":\"M01\",\"name\":\"January\",\"dimension\":13,\"parent\":301,\"model\":1},{\"id\":303,\"number\":\"M02\",\"name\":\"February\",\"dimension\":13,\"parent\":301,\"model\":1}]"
            + "," + "\"epbs_currencymembertree\":[{\"id\":401,\"number\":\"Currency\",\"name\":\"Currencies\",\"dimension\":14,\"parent\":0,\"model\":1},{\"id\":402,\"number\":\"CNY\",\"name\":\"Yuan\",\"dimension\":14,\"parent\":401,\"model\":1},{\"id\":403,\"number\":\"USD\",\"name\":\"Dollar\",\"dimension\":14,\"parent\":401,\"model\":1},{\"id\":404,\"number\":\"EUR\",\"name\":\"Euro\",\"dimension\":14,\"parent\":401,\"model\":1}]"
            + "," + "\"epbs_scenariomembertree\":[{\"id\":501,\"number\":\"Scenario\",\"name\":\"Scenarios\",\"dimension\":15,\"parent\":0,\"model\":1},{\"id\":502,\"number\":\"Actual\",\"name\":\"Actual\",\"dimension\":15,\"parent\":501,\"model\":1}]"
            + "," + "\"emr_businessdomain\":[{\"id\":21,\"number\":\"D1\",\"name\":\"Domain 1\",\"model\":1,\"dimensions\":\"11,12,13,14,15\"}]"
            + "," + "\"emr_bizmodel\":[{\"id\":31,\"number\":\"BM1\",\"name\":\"Business model 1\",\"model\":1,\"businessdomainid\":21,\"type\":\"2\",\"enable\":\"1\",\"dynformid\":\"emr_bm1data\",\"uniquecheck\":\"entity,year,period\"}]"
            + "," + "\"emr_relationmodelentity\":[{\"id\":51,\"number\":\"entity\",\"name\":\"Entity\",\"bizmodel\":31,\"dimension\":11,\"dseq\":1},{\"id\":52,\"number\":\"year\",\"name\":\"Year\",\"bizmodel\":31,\"dimension\":12,\"dseq\":2},{\"id\":53,\"number\":\"period\",\"name\":\"Period\",\"bizmodel\":31,\"dimension\":13,\"dseq\":3},{\"id\":54,\"number\":\"amount\",\"name\":\"Amount\",\"bizmodel\":31,\"ismetric\":true,\"datatye\":\"5\",\"dseq\":4}]"
            + "," + "\"emr_bm1data\":[{\"id\":901,\"entity\":\"E01\",\"year\":\"FY2024\",\"period\":\"M01\",\"amount\":100},{\"id\":902,\"entity\":\"E02\",\"year\":\"FY2024\",\"period\":\"M01\",\"amount\":250}]";

    /**
     * References here use the {"$ref": entity, "id"} form. Scheme 701 has schememodel "2", and
     * scheme 702 has schememodel "1" with a fieldentry that fixes field 51 (entity) to member 103.
     * The import task test passes 702 as its schemeId.
     */
    public static final String SCHEMES = "\"emr_dataadjustscheme\":[{\"id\":701,\"number\":\"S1\",\"name\":\"Adjust scheme\",\"model\":{\"$ref\":\"epbs_model\",\"id\":1},\"domain\":{\"$ref\":\"emr_businessdomain\",\"id\":21},\"bizmodel\":{\"$ref\":\"emr_bizmodel\",\"id\":31},\"schememodel\":\"2\",\"enable\":\"1\",\"adjtype\":\"1\",\"createtime\":\"2024-01-01\"},{\"id\":702,\"number\":\"S2\",\"name\":\"Input scheme\",\"model\":{\"$ref\":\"epbs_model\",\"id\":1},\"domain\":{\"$ref\":\"emr_businessdomain\",\"id\":21},\"bizmodel\":{\"$ref\":\"emr_bizmodel\",\"id\":31},\"schememodel\":\"1\",\"enable\":\"1\",\"adjtype\":\"1\",\"createtime\":\"2024-01-02\",\"fieldentry\":[{\"id\":7021,\"field\":{\"$ref\":\"emr_relationmodelentity\",\"id\":51},\"member\":103}]}]";

    /** The data control setting of BM1: schemes control its entity field. */
    public static final String CONTROL = "\"emr_dataschemecontrol\":[{\"id\":711,\"model\":1,\"domain\":21,\"bizmodel\":31,\"controldimfield\":{\"$ref\":\"emr_relationmodelentity\",\"id\":51}}]";

    /**
     * Bill 801 starts in status A on scheme 701, and its owner row 811 holds member 102 on
     * dimension 11. In emr_dadj_bm1, row 821 has an empty mark and pkid 901, pointing at the
     * stored E01 row with amount 100. Row 822 has mark "2", no pkid and amount 120. The bill
     * tests' totals come from these two rows.
     */
    public static final String BILLS = "\"emr_datadbill\":[{\"id\":801,\"billno\":\"DA202401010001\",\"model\":{\"$ref\":\"epbs_model\",\"id\":1},\"bizmodel\":{\"$ref\":\"emr_bizmodel\",\"id\":31},\"scheme\":{\"$ref\":\"emr_dataadjustscheme\",\"id\":701},\"billstatus\":\"A\",\"creator\":1,\"visiblecontrol\":\"1\"}]"
            + "," + "\"emr_dataadjbillowner\":[{\"id\":811,\"model\":1,\"bizmodel\":31,\"bill\":801,\"dimension\":11,\"member\":102}]"
            + "," + "\"emr_dadj_bm1\":[{\"id\":821,\"dataadjustbill\":801,\"mark\":\"\",\"pkid\":901,\"entity\":\"E01\",\"year\":\"FY2024\",\"period\":\"M01\",\"amount\":100},{\"id\":822,\"dataadjustbill\":801,\"mark\":\"2\",\"entity\":\"E01\",\"year\":\"FY2024\",\"period\":\"M02\",\"amount\":120}]";

    /**
     * A private constructor, so the class only holds constants and static helpers.
     */
    private DataAdjustData() {
    }

    /** A script: the given data parts (joined by commas), the form, its params and steps. */
    public static String script(String data, String form, String params, String steps) {
        // A null params or steps becomes empty, which still gives valid JSON such as "params": {}
        // and "steps": [].
        return "{\"data\": {" + data + "}, \"form\": \"" + form + "\", \"params\": {" + (params == null ? "" : params)
                + "}, \"steps\": [" + (steps == null ? "" : steps) + "]}";
    }

    /** Runs a script on a fresh store. */
    public static Host run(String script) {
        // The store is reached through a static get, so rows written by an earlier test would
        // otherwise remain. For example, the assertions that exactly two emr_bm1data rows exist
        // depend on this reset.
        standin.Store.get().reset();
        return Host.run(script);
    }

    public static String text(List<String> lines) {
        // One newline-joined string serves both as the contains target and as the assertion
        // message that shows the whole log on failure.
        return String.join("\n", lines);
    }

    public static void assertNoException(Host host) {
        String all = text(host.getLines());
        // Any emitted line with a change of exception fails the test, and the full log becomes the
        // failure message.
        Assert.assertFalse(all, all.contains("\"change\":\"exception\""));
    }
}
