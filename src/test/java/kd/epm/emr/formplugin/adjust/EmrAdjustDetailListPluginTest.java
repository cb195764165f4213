/*
 * Runs the adjustment list with a script that picks model, business model, main entity, view, year
 * and period, selects entity 102 in the tree and opens the detailed view. It then checks the
 * detail list's rows, captions and refresh refusal. DATA seeds a root catalog, one adjustment
 * ADJ11 and two entries, one plain and one linked. ROW1 and ROW2 are the exact JSON rows the grid
 * should emit for them, so any change in the detail list's column order or formatting breaks these
 * strings.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The detail list, opened from the adjustment list, shows one row per entry (linked ones only with links); no business model is refused on refresh. */
public class EmrAdjustDetailListPluginTest {
    /**
     * Entries 8101 (islink false, debit 100, sum 100) and 8102 (islink true, credit 100, sum -100)
     * share showseq 1 and group 1 and differ only by dseq, 1 and 2.
     */
    static final String DATA = "\"emr_adjustcatalog_new\": [{\"id\": 7900, \"model\": 1, \"bizmodel\": 31, \"number\": \"root\", \"name\": \"All\"}],"
            + "\"emr_rptadjust\": [{\"id\": 8001, \"number\": \"ADJ11\", \"name\": \"Sale\", \"model\": 1, \"bizmodel\": 31, \"scenario\": 0, \"year\": 202, \"period\": 302,"
            + " \"belongsubject\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"adjustcatalog\": 7900, \"status\": \"A\"}],"
            + "\"emr_rptadjustentry\": ["
            + "{\"id\": 8101, \"adjust\": 8001, \"model\": 1, \"islink\": false, \"showseq\": 1, \"groupnum\": 1, \"dseq\": 1, \"description\": \"Sale\","
            + " \"emr_entity\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"emr_currency\": {\"$ref\": \"epbs_currencymembertree\", \"id\": 402}, \"debit\": 100, \"credit\": 0, \"summoney\": 100},"
            + "{\"id\": 8102, \"adjust\": 8001, \"model\": 1, \"islink\": true, \"showseq\": 1, \"groupnum\": 1, \"dseq\": 2, \"description\": \"Link\","
            + " \"emr_entity\": {\"$ref\": \"emr_structofentity\", \"id\": 103}, \"emr_currency\": {\"$ref\": \"epbs_currencymembertree\", \"id\": 402}, \"debit\": 0, \"credit\": 100, \"summoney\": -100}]";

    /**
     * Columns in order: number, name, status, belonging entity, catalog, showseq, dseq,
     * description, entity as number|name, currency as number|name, debit, credit, sum, and a last
     * column that is null here.
     */
    static final String ROW1 = "[\"ADJ11\",\"Sale\",\"A\",\"E01\",\"root\",1,1,\"Sale\",\"E01|Entity 01\",\"CNY|Yuan\",100,0,100,null]";
    /**
     * Differs from ROW1 in dseq 2, the description, entity 103 shown as E02, and the swapped
     * debit, credit and sum.
     */
    static final String ROW2 = "[\"ADJ11\",\"Sale\",\"A\",\"E01\",\"root\",1,2,\"Link\",\"E02|Entity 02\",\"CNY|Yuan\",0,100,-100,null]";

    /**
     * The final two sets come after btn_detailed, so they run once the detail list is open.
     */
    static final String STEPS = "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"set\": \"mainentity\", \"value\": 11},"
            + " {\"set\": \"mainentityview\", \"value\": 41}, {\"set\": \"year\", \"value\": 202}, {\"set\": \"period\", \"value\": 302},"
            + " {\"node\": \"102\", \"on\": \"treeviewap_entity\"}, {\"item\": \"btn_detailed\", \"on\": \"toolbarap\"},"
            + " {\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}";

    @Test
    public void listsTheEntriesOfTheStoredAdjustments() {
        // the list's selection, then "detailed"; the detail list restores it (model, business model) from the user's memory
        Host host = BaseData.run(BaseData.script(DATA, "emr_adjust_list", "\"KEY_MODEL_ID\": 1", STEPS));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Without links only ROW1 is listed, and the rows array must close right after it.
        assertTrue(out, out.contains("\"form\":\"emr_adjust_detail_list\",\"key\":\"billlistap\",\"rows\":[" + ROW1 + "]}"));
        // with links the linked entry shows too
        String link = BaseData.text(host.step("{\"item\": \"btn_detail_link\", \"on\": \"toolbarap\"}"));
        assertTrue(link, link.contains("\"rows\":[" + ROW1 + "," + ROW2 + "]}"));
        assertTrue(link, link.contains("明细式（含联动）"));
        // no business model: refresh is refused
        host.step("{\"set\": \"bizmodel\", \"value\": null}");
        String refused = BaseData.text(host.step("{\"item\": \"btn_refresh\", \"on\": \"toolbarap\"}"));
        // The whole tail of the message object is matched, so both the error kind and its exact
        // wording count.
        assertTrue(refused, refused.contains("\"kind\":\"error\",\"text\":\"请选择“业务模型”。\"}"));
    }

    /**
     * The replace inserts a Year dimension (id 54, dimension 12, dseq 3) ahead of the currency
     * dimension in the generated script. If the matched text is absent, replace leaves the script
     * unchanged and the caption checks fail.
     */
    @Test
    public void namesTheYearFieldsAfterTheBusinessModelsYearDimension() {
        // BM1 with a Year dimension: the list and the detail list caption their year field with its name, and the detail list still lists
        Host host = BaseData.run(BaseData.script(DATA, "emr_adjust_list", "\"KEY_MODEL_ID\": 1", STEPS).replace("{\"id\": 52, \"number\": \"currency\"",
                "{\"id\": 54, \"number\": \"year\", \"name\": \"Year\", \"bizmodel\": 31, \"dimension\": 12, \"dseq\": 3},{\"id\": 52, \"number\": \"currency\""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Both forms call setCaption with the dimension's name, Year, on their year field.
        assertTrue(out, out.contains("\"form\":\"emr_adjust_list\",\"key\":\"year\",\"method\":\"setCaption\",\"args\":[\"Year\"]"));
        assertTrue(out, out.contains("\"form\":\"emr_adjust_detail_list\",\"key\":\"year\",\"method\":\"setCaption\",\"args\":[\"Year\"]"));
        // Only the start of the first row is matched, enough to show the added dimension did not
        // empty the detail list.
        assertTrue(out, out.contains("\"form\":\"emr_adjust_detail_list\",\"key\":\"billlistap\",\"rows\":[[\"ADJ11\""));
    }
}
