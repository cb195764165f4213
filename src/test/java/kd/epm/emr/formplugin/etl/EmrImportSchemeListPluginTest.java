/*
 * Runs the import scheme list of model 1 and domain 21 over three schemes in catalog C1 and checks
 * which schemes it lists and when it will start an import. The first test walks through an empty
 * selection, a scheme in status A and a scheme in status B. Only the status B scheme opens the
 * start page and, once confirmed, writes one import log. The second test filters the list by a
 * data model picked in the F7.
 */
package kd.epm.emr.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The import scheme list of a business model starts an import only for one enabled scheme. */
public class EmrImportSchemeListPluginTest {

    /**
     * Schemes 61 and 62 carry biz "1;21", matching model 1 and domain 21, while 63 carries "1;22";
     * 61 and 63 are in status B and 62 is in status A. All three sit in catalog 12, under root
     * catalog 11.
     */
    private static final String EXTRA = "\"epdm_importscheme\": [{\"id\": 61, \"number\": \"S1\", \"name\": \"Scheme 1\", \"billstatus\": \"B\", \"biz\": \"1;21\", \"category\": {\"$ref\": \"epdm_importschemecatalog\", \"id\": 12}}, {\"id\": 62, \"number\": \"S2\", \"name\": \"Scheme 2\", \"billstatus\": \"A\", \"biz\": \"1;21\", \"category\": {\"$ref\": \"epdm_importschemecatalog\", \"id\": 12}}, {\"id\": 63, \"number\": \"S3\", \"name\": \"Other\", \"billstatus\": \"B\", \"biz\": \"1;22\", \"category\": {\"$ref\": \"epdm_importschemecatalog\", \"id\": 12}}], \"epdm_importschemecatalog\": [{\"id\": 11, \"number\": \"root\", \"name\": \"All\", \"parent\": 0, \"biz\": \"\", \"createtime\": \"2024-01-01\"}, {\"id\": 12, \"number\": \"C1\", \"name\": \"Monthly\", \"parent\": 11, \"biz\": \"1;21\", \"createtime\": \"2024-01-02\"}]";
    /**
     * Import is tried three times: with no selection, with scheme 62 and with scheme 61; only the
     * last attempt is confirmed with btnok.
     */
    private static final String STEPS = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21}, {\"node\": \"12\", \"on\": \"treeviewap\"}, {\"op\": \"importstart\"}, {\"select\": [62]}, {\"op\": \"importstart\"}, {\"select\": [61]}, {\"op\": \"importstart\"}, {\"click\": \"btnok\"}";

    @Test
    public void onlyOneEnabledSchemeStartsAnImport() {
        Host host = BaseData.run(BaseData.script(EXTRA, "emr_importschemelist", "\"model\": 1", STEPS));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // S3 is left out because its biz names domain 22.
        assertTrue(out, out.contains("[[\"S1\",\"Scheme 1\",\"B\"],[\"S2\",\"Scheme 2\",\"A\"]]"));
        assertTrue(out, out.contains("请选择一条要数据导入的方案。"));
        // S2 is refused as not enabled, so status A counts as not enabled here.
        assertTrue(out, out.contains("请选择已启用的方案。"));
        assertTrue(out, out.contains("\"formId\":\"epdm_importstart\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"params\":{\"importscheme\":61"));
        // Exactly one import log is written, for scheme 61, so the refused attempts left none.
        assertTrue(QueryServiceHelper.query("epdm_importlog", "id", null).size() == 1);
        assertTrue(QueryServiceHelper.queryOne("epdm_importlog", "scheme", null).getLong("scheme") == 61L);
    }

    /** The data models picked in the data model F7 filter the schemes listed. */
    @Test
    public void theDataModelsPickedFilterTheSchemes() {
        // Only scheme 62 has status A, so the replace ties data model 36 to it alone.
        String data = EXTRA.replace("\"billstatus\": \"A\",", "\"billstatus\": \"A\", \"datamodel\": 36,")
                + ", \"epdm_datamodel\": [{\"id\": 35, \"number\": \"SRC\", \"name\": \"Source\"}, {\"id\": 36, \"number\": \"TAR\", \"name\": \"Target\"}]";
        Host host = BaseData.run(BaseData.script(data, "emr_importschemelist", "\"model\": 1", "{\"set\": \"model\", \"value\": 1}, {\"set\": \"domain\", \"value\": 21},"
                + "{\"click\": \"datamodel\"}, {\"select\": [36], \"form\": \"epbs_datamodelf7\"}, {\"click\": \"btnok\"}, {\"node\": \"12\", \"on\": \"treeviewap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"rows\":[[\"SRC\",\"Source\"],[\"TAR\",\"Target\"]]"));
        // Picking id 36 in the F7 shows that data model's name, Target, in the datamodel field.
        assertTrue(out, out.contains("\"field\":\"datamodel\",\"value\":\"Target\""));
        // Only the output from the last step marker on, the catalog node click, is checked; there
        // only S2, the scheme of data model 36, is listed.
        assertTrue(out.substring(out.lastIndexOf("\"step\"")), out.substring(out.lastIndexOf("\"step\"")).contains("\"rows\":[[\"S2\",\"Scheme 2\",\"A\"]]"));
    }
}
