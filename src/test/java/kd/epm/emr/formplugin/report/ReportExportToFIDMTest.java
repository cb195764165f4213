/*
 * Checks exporting a single report from a JSON request, after loading report schemes and templates
 * through BaseData. Each test calls load first, so the data is in place before the helper runs.
 */
package kd.epm.emr.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import kd.epm.emr.business.fidm.dto.ReportExportResult;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.emr.formplugin.report.helper.ReportExportToFIDMHelper;

/** A report exported for the disclosure side (FIDM), on data the host stand-in loaded. */
public class ReportExportToFIDMTest {

    /**
     * Loads the schemes and templates on the emr_multivalueset form with no parameters and no
     * steps. Both tests depend on it.
     */
    private static void load() {
        BaseData.run(BaseData.script(ReportData.SCHEMES + ", " + ReportData.templates(), "emr_multivalueset", "", ""));
    }

    @Test
    public void aReportOfAnEntityIsExportedToAFile() {
        load();
        ReportExportResult r = ReportExportToFIDMHelper.exportSingleReport("{\"modelId\": 1, \"rptSchemeId\": 701, \"templateId\": 811,"
                + " \"recordMemberMap\": {\"11\": [{\"id\": 102, \"number\": \"E01\", \"name\": \"Entity 01\", \"viewId\": 41, \"range\": 10}]}}");
        assertTrue(r.getMessage(), r.isSuccess());
        // The URL must end with the template's name plus .xlsx and must point at a file that
        // exists.
        assertTrue(r.getUrl(), r.getUrl().endsWith("Balance sheet.xlsx") && new File(r.getUrl()).isFile());
    }

    @Test
    public void noInputOrAnUnknownReportIsNoExport() {
        load();
        // An empty request gives null rather than a failed result.
        assertNull(ReportExportToFIDMHelper.exportSingleReport(""));
        // Template 899 is not among the loaded templates, so the export fails with the generic
        // message checked below.
        ReportExportResult r = ReportExportToFIDMHelper.exportSingleReport("{\"modelId\": 1, \"rptSchemeId\": 701, \"templateId\": 899}");
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage(), "报表导出失败，详情请查看日志。".equals(r.getMessage()));
    }
}
