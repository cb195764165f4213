/*
 * Checks the data selection popup, the adjustment bill that embeds it, and the field manager form.
 * Each test builds a script from seeded data, a form id, its open parameters and its steps, and
 * runs it. It then reads the returned data, the output lines or the stored rows. The bill test
 * seeds through DataAdjustData, whose model, schemes and bills supply bill 801.
 */
package kd.epm.emr.formplugin.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.emr.formplugin.dataadjust.DataAdjustData;
import standin.Host;

/** Picking rows of a business model's data, and saving a managed field. */
public class ModelDataSelectAndFieldManageTest {

    /**
     * Three rows of business model data. Their order sets the indexes the select steps use, so
     * index 1 is row 902 (E02, USD).
     */
    private static final String ROWS = "\"emr_bm1data\": ["
            + "{\"id\": 901, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 10},"
            + "{\"id\": 902, \"entity\": \"E02\", \"currency\": \"USD\", \"amount\": 20},"
            + "{\"id\": 903, \"entity\": \"E02\", \"currency\": \"EUR\", \"amount\": 30}]";

    @Test
    @SuppressWarnings("unchecked")
    public void okReturnsTheSelectedRowsOfTheBizModel() {
        // Opens the popup for model 1 and business model 31, selects the second row and confirms
        // with btnok.
        Host host = BaseData.run(BaseData.script(ROWS, "emr_dataselectpop",
                "\"modelId\": 1, \"bizModelId\": 31", "{\"select\": [1]}, {\"click\": \"btnok\"}"));
        BaseData.assertNoException(host);
        Object back = host.getView().getReturnData();
        // The popup hands back a list of row maps keyed by field name. The unchecked cast relies
        // on that shape and fails at the get calls if it changes.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) back;
        assertEquals(1, rows.size());
        assertEquals("E02", rows.get(0).get("entity"));
        assertEquals("USD", rows.get(0).get("currency"));
        // Confirming also closes the popup, not only fills the return data.
        assertTrue(host.getView().isClosed());
    }

    /** The data-adjust bill embeds its before and after pages (one form id); the before page's selection adds the rows picked. */
    @Test
    public void theBillsBeforePageAddsTheRowsPicked() {
        // The toolbar item is clicked inside the embedded adjustbefore page. The select and btnok
        // steps name emr_dataselectpop, so they act on the popup that page opened.
        Host host = DataAdjustData.run(DataAdjustData.script(DataAdjustData.MODEL + "," + DataAdjustData.SCHEMES + "," + DataAdjustData.BILLS,
                "emr_datadbill", "\"model\": 1, \"bizmodel\": 31, \"pkId\": 801",
                "{\"item\": \"selectdata\", \"on\": \"advcontoolbarap\", \"in\": \"adjustbefore\"},"
                        + " {\"select\": [1], \"form\": \"emr_dataselectpop\"}, {\"click\": \"btnok\", \"form\": \"emr_dataselectpop\"}"));
        BaseData.assertNoException(host);
        String all = BaseData.text(host.getLines());
        // The expected count of 350 rests on the bills DataAdjustData seeds together with the one
        // row picked.
        assertTrue(all, all.contains("\"field\":\"adjbeforecount\",\"value\":350"));
    }

    @Test
    public void savingAFieldStoresItThroughTheSaveAction() {
        // the field form as the business model manager opens it for business model BM1
        Host host = BaseData.run(BaseData.script("", "emr_fieldmanage", "\"KEY_MODEL_ID\": 1, \"bizmodel\": 31",
                "{\"set\": \"number\", \"value\": \"F_REMARK\"}, {\"set\": \"name\", \"value\": \"Remark\"}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        String all = BaseData.text(host.getLines());
        // the save action stores the edited field and the page says so
        DynamicObjectCollection saved = QueryServiceHelper.query("emr_relationmodelentity", "id,number,name,bizmodel",
                new QFilter[] {new QFilter("number", QCP.equals, "F_REMARK")});
        // Exactly one stored field with this number shows the save ran once.
        assertEquals(all, 1, saved.size());
        assertEquals("Remark", saved.get(0).getString("name"));
        // No step sets bizmodel, so 31 must come from the open parameter.
        assertEquals(31L, saved.get(0).getLong("bizmodel"));
        assertTrue(all, all.contains("\"kind\":\"success\""));
    }
}
