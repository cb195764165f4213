/*
 * Opens the emr_reportrecords page for templates 811 and 812 with schemes, templates and records
 * loaded. It checks the scheme and record entries the page fills and the delete flow with its
 * confirmation.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The report records of templates (the records page the report list and template list open), run through the host stand-in. */
public class ReportRecordsTest {
    private static String params() {
        // The form parameter carries the template ids as a base64 string of a serialized ArrayList
        // of Long.
        return "\"KEY_MODEL_ID\": 1, \"selectedTemplates\": \"" + SerializationUtils.serializeToBase64(new java.util.ArrayList<>(Arrays.asList(811L, 812L))) + "\"";
    }

    private static String data() {
        return ReportData.SCHEMES + ", " + ReportData.templates() + ", " + ReportData.RECORDS;
    }

    @Test
    public void theRecordsOfTheTemplatesAreListedPerSchemeWithTheirMembers() {
        Host host = BaseData.run(BaseData.script(data(), "emr_reportrecords", params(), ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The template names are joined by commas, in the order of the ids passed.
        assertTrue(out, out.contains("\"field\":\"templates\",\"value\":\"Balance sheet,Income statement\""));
        kd.bos.dataentity.entity.DynamicObjectCollection schemes = host.getActiveView().getModel().getEntryEntity("entryentity_rptscheme");
        kd.bos.dataentity.entity.DynamicObjectCollection records = host.getActiveView().getModel().getEntryEntity("entryentity_rptrecords");
        // Two schemes are listed and the first holds two records; the record entry holds two rows.
        assertTrue(schemes.toString(), schemes.size() == 2 && schemes.get(0).getInt("recordcount") == 2);
        assertTrue(records.toString(), records.size() == 2);
        // rptdim0 holds the entity number and rptdim1 the currency number.
        assertTrue(records.toString(), "E01".equals(records.get(0).getString("rptdim0")) && "CNY".equals(records.get(0).getString("rptdim1")));
        assertTrue(records.toString(), "E02".equals(records.get(1).getString("rptdim0")));
    }

    @Test
    public void aChosenRecordIsDeletedAfterConfirmingAndNoneChosenIsRefused() {
        // Delete is pressed first with nothing chosen. It is pressed again after clicking the
        // number on row index 1, and the confirmation is answered Yes.
        Host host = BaseData.run(BaseData.script(data(), "emr_reportrecords", params(),
                "{\"item\": \"btn_delete\", \"on\": \"toolbar\"}, {\"hyperlink\": \"rptnumber\", \"row\": 1, \"on\": \"entryentity_rptrecords\"},"
                        + "{\"item\": \"btn_delete\", \"on\": \"toolbar\"}, {\"answer\": \"Yes\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The first delete, with no record chosen, is refused with this message.
        assertTrue(out, out.contains("请选择记录。"));
        assertTrue(out, out.contains("删除成功。"));
        // Only record 1102 is deleted; record 1101 stays.
        assertTrue(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_reportentity\",\"id\":1102"));
        assertFalse(out, out.contains("\"op\":\"delete\",\"entity\":\"emr_reportentity\",\"id\":1101"));
    }
}
