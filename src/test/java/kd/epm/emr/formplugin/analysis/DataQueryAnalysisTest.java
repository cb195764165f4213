/*
 * Builds data of two business models on top of BaseData.MODEL and opens each query page with a
 * forminput query built by query. open joins the data, sets the page and parameter, resets the
 * store and runs the host. The tests compare the summed or unsummed rows in the output with sums
 * worked from DATA. The last test calls DataQueryHelper.check without any page.
 */
package kd.epm.emr.formplugin.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * Data query analysis. The query page stops at the maker's licence check (no licence server
 * here); its result list and BI pivot pages open on their own and are run directly.
 */
public class DataQueryAnalysisTest {

    /** BM3 (33, multidimensional): entity, currency, amount; four data rows. BM1 (31, relation) gets two rows. */
    static final String DATA = "\"emr_bizmodel\": [{\"id\": 31, \"number\": \"BM1\", \"name\": \"Business model 1\", \"model\": 1, \"businessdomainid\": 21,"
            + " \"type\": \"2\", \"enable\": \"1\", \"dynformid\": \"emr_bm1data\"},"
            + " {\"id\": 33, \"number\": \"BM3\", \"name\": \"Balances\", \"model\": 1, \"businessdomainid\": 21, \"type\": \"1\", \"enable\": \"1\", \"dynformid\": \"emr_bm3data\"}],"
            + "\"emr_relationmodelentity\": [{\"id\": 51, \"number\": \"entity\", \"name\": \"Entity\", \"bizmodel\": 31, \"dimension\": 11, \"dseq\": 1},"
            + " {\"id\": 52, \"number\": \"currency\", \"name\": \"Currency\", \"bizmodel\": 31, \"dimension\": 14, \"dseq\": 2},"
            + " {\"id\": 53, \"number\": \"amount\", \"name\": \"Amount\", \"bizmodel\": 31, \"ismetric\": true, \"dseq\": 3},"
            + " {\"id\": 71, \"number\": \"entity\", \"name\": \"Entity\", \"bizmodel\": 33, \"dimension\": 11, \"dseq\": 1},"
            + " {\"id\": 72, \"number\": \"currency\", \"name\": \"Currency\", \"bizmodel\": 33, \"dimension\": 14, \"dseq\": 2},"
            + " {\"id\": 73, \"number\": \"fmoney\", \"name\": \"Amount\", \"bizmodel\": 33, \"ismetric\": true, \"dseq\": 3}],"
            + "\"emr_bm3data\": [{\"id\": 1301, \"entity\": \"E01\", \"currency\": \"CNY\", \"fmoney\": 100}, {\"id\": 1302, \"entity\": \"E01\", \"currency\": \"CNY\", \"fmoney\": 50},"
            + " {\"id\": 1303, \"entity\": \"E02\", \"currency\": \"CNY\", \"fmoney\": 30}, {\"id\": 1304, \"entity\": \"E01\", \"currency\": \"USD\", \"fmoney\": 7}],"
            + "\"emr_bm1data\": [{\"id\": 1401, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 12}, {\"id\": 1402, \"entity\": \"E02\", \"currency\": \"EUR\", \"amount\": 5}]";

    /** All entities (range 30: the member and its children) and CNY only, shown as number and name. */
    static String query(long bizModelId, String entityField, String currencyField, String currency) {
        // fieldMap is keyed by the relation field ids of the entity and currency columns, so
        // callers pass 71 and 72 for BM3, or 51 and 52 for BM1. The entity member is 101 with
        // scope 30, and the currency members are whatever list the caller gives.
        return "{\"id\": 777, \"modelId\": 1, \"bizModelId\": " + bizModelId + ", \"displayStyle\": \"3\", \"fieldMap\": {"
                + "\"" + entityField + "\": {\"members\": [{\"id\": 101, \"number\": \"Entity\", \"name\": \"All entities\", \"scope\": 30}]},"
                + "\"" + currencyField + "\": {\"members\": [" + currency + "]}}}";
    }

    static Host open(String form, String query) {
        // Cuts BaseData.MODEL at its emr_bizmodel key and drops the rest, so DATA's business
        // models take their place. This relies on emr_bizmodel being the last entry in that text.
        String base = BaseData.MODEL.replaceAll(",\"emr_bizmodel\".*$", "");
        // The query is JSON-encoded again so forminput holds it as a string value, not an object.
        String script = "{\"data\": {" + base + "," + DATA + "}, \"form\": \"" + form + "\", \"params\": {\"forminput\": " + JSON.toJSONString(query) + "}}";
        // The store is reset before each run so records from an earlier page do not mix in.
        standin.Store.get().reset();
        return Host.run(script);
    }

    @Test
    public void theQueryAndClearDataPagesStopAtTheLicenceCheck() {
        for (String form : new String[] {"emr_dataqueryanalytics", "emr_dataquery_cleardata"}) {
            // Both forms get the same BM3 CNY query; each must close itself at the licence check
            // without throwing.
            Host host = open(form, query(33, "71", "72", "{\"id\": 402, \"number\": \"CNY\", \"scope\": 10}"));
            String out = BaseData.text(host.getLines());
            assertTrue(out, out.contains("没有有效的许可"));
            assertTrue(out, out.contains("\"change\":\"close\""));
            assertTrue(out, !out.contains("\"exception\""));
        }
    }

    /** The light analysis tab: its panel reads the columns and rows from the page's data provider. */
    @Test
    public void theLightAnalysisGetsTheSummedRows() {
        Host host = open("emr_dataquery_qing", query(33, "71", "72", "{\"id\": 402, \"number\": \"CNY\", \"scope\": 10}"));
        // Only the output of the qinganalysisap click is asserted, not the page's opening lines.
        String out = BaseData.text(host.step("{\"click\": \"qinganalysisap\"}"));
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("\"columns\":[\"entity\",\"currency\",\"fmoney\"]"));
        // Rows are summed per entity and currency: E01/CNY is 100 + 50 = 150 and E02/CNY is 30.
        // Row 1304 is USD and falls out, and members show as number then name.
        assertTrue(out, out.contains("\"rows\":[[\"E01 Entity 01\",\"CNY Yuan\",150],[\"E02 Entity 02\",\"CNY Yuan\",30]]"));
    }

    @Test
    public void theResultListSumsTheCubeByMembers() {
        Host host = open("emr_query_result2", query(33, "71", "72", "{\"id\": 402, \"number\": \"CNY\", \"scope\": 10}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // E01/CNY 100 + 50, E02/CNY 30; the USD row is not chosen
        assertTrue(out, out.contains("[\"1\",\"E01 Entity 01\",\"CNY Yuan\",\"150.00\",null]"));
        assertTrue(out, out.contains("[\"2\",\"E02 Entity 02\",\"CNY Yuan\",\"30.00\",null]"));
        assertTrue(!out.contains("USD"));
    }

    @Test
    public void theResultListShowsRelationRowsAsTheyAre() {
        // BM1 is of type 2; its rows come unsummed with the amounts as stored, 12 and 5.
        Host host = open("emr_query_result2", query(31, "51", "52",
                "{\"id\": 403, \"number\": \"USD\", \"scope\": 10}, {\"id\": 404, \"number\": \"EUR\", \"scope\": 10}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"E01 Entity 01\",\"USD Dollar\",12"));
        assertTrue(out, out.contains("\"E02 Entity 02\",\"EUR Euro\",5"));
    }

    @Test
    public void theBiPageGetsThePivotModel() {
        Host host = open("emr_dataquery_biresult", query(33, "71", "72", "{\"id\": 402, \"number\": \"CNY\", \"scope\": 10}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"method\":\"pivotTreeclickScheme\""));
        // The pivot model writes members as number;name and carries the same sum, 150.
        assertTrue(out, out.contains("{\"fmoney\":150,\"currency\":\"CNY;Yuan\",\"entity\":\"E01;Entity 01\"}"));
    }

    @Test
    public void aQueryNeedsAModelAndABusinessModel() {
        standin.Store.get().reset();
        EmrDataQueryParams query = new EmrDataQueryParams();
        // check tests the model first: empty params fail with the model message, and the business
        // model check is reached only once modelId is set.
        try {
            DataQueryHelper.check(query);
            fail();
        } catch (KDBizException e) {
            assertEquals("请选择体系。", e.getMessage());
        }
        query.setModelId(1L);
        try {
            DataQueryHelper.check(query);
            fail();
        } catch (KDBizException e) {
            assertEquals("请选择业务模型。", e.getMessage());
        }
    }
}
