/*
 * Exports model 1 from the emr_modeltransfer page and imports it into model 7, which is added to
 * the script data for this test. The first import click comes before any model is chosen and must
 * give a tip. The export and then the real import follow in that order on the same page, and the
 * database is queried afterwards.
 */
package kd.epm.emr.formplugin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Model M1 is exported and imported into model M2, which gains the rows of numbers it lacks. */
public class EmrModelTransferFormPluginTest {

    @Test
    public void exportM1AndImportIntoM2() {
        // Change types 95 and 96 belong to model 1. Row 97 already gives model 7 the number IN001,
        // so the import must not add it twice.
        String extra = "\"emr_invchangetype\": [{\"id\": 95, \"number\": \"IN001\", \"name\": \"Initial add\", \"model\": 1, \"change\": \"1\"},"
                + "{\"id\": 96, \"number\": \"OUT001\", \"name\": \"Disposal\", \"model\": 1, \"change\": \"2\"},"
                + "{\"id\": 97, \"number\": \"IN001\", \"name\": \"Initial add\", \"model\": 7, \"change\": \"1\"}]";
        // The replace puts model 7 (M2) at the front of the epbs_model array that BaseData.script
        // writes, so the target model exists alongside the base data.
        String script = BaseData.script(extra, "emr_modeltransfer", "",
                "{\"click\": \"btn_import\"}, {\"set\": \"srcmodel\", \"value\": 1}, {\"click\": \"btn_export\"},"
                        + "{\"set\": \"tarmodel\", \"value\": 7}, {\"click\": \"btn_import\"}")
                .replace("\"epbs_model\": [", "\"epbs_model\": [{\"id\": 7, \"number\": \"M2\", \"name\": \"Model 2\"},");
        Host host = BaseData.run(script);
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请选择体系。"));
        assertTrue(out, out.contains("导出成功。"));
        // the five dimensions, the business model and OUT001; IN001 is already in M2
        assertTrue(out, out.contains("导入成功，新增7条数据。"));
        // Model 7 ends with two change types, its own IN001 and the imported OUT001.
        assertEquals(2, QueryServiceHelper.query("emr_invchangetype", "id", new QFilter[]{new QFilter("model", "=", 7L)}).size());
        assertEquals(5, QueryServiceHelper.query("epbs_dimension", "id", new QFilter[]{new QFilter("model", "=", 7L)}).size());
    }
}
