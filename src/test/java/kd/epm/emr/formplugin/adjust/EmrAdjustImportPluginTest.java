package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J39: adjustments imported from a workbook on the list belong to the year, period and entity given, so the list shows them; an unknown member saves nothing. */
public class EmrAdjustImportPluginTest {
    static final String[] HEAD = {"number(编码)", "name(名称)", "year(Year)", "period(Period)", "belongsubject(所属组织)", "adjustcatalog(分类)",
        "emr_entity(Entity)", "emr_currency(Currency)", "debit(借方)", "credit(贷方)"};

    static Host importing(String[]... rows) {
        return AdjustData.list("", "{\"item\": \"bar_import\", \"on\": \"toolbarap\"}, " + BaseData.upload("adjust.xlsx", "emr_import", rows)
                + ", {\"click\": \"btnok\", \"form\": \"emr_import\"}");
    }

    @Test
    public void importedAdjustmentsAreListed() {
        Host host = importing(HEAD, new String[]{"IMP01", "Imported", "FY2025", "M02", "Entity", "", "E01", "CNY", "100", ""},
                new String[]{"IMP01", "Imported", "FY2025", "M02", "Entity", "", "E02", "CNY", "", "100"});
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入成功。"));
        assertTrue(out, out.contains("[\"IMP01\",\"Imported\",\"A\",\"Entity\",\"root\"]"));
        DynamicObject head = BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[]{new QFilter("number", "=", "IMP01")})[0];
        assertEquals(2, BusinessDataServiceHelper.load("emr_rptadjustentry", "id", new QFilter[]{new QFilter("adjust", "=", head.getPkValue())}).length);
    }

    @Test
    public void anUnknownMemberSavesNothing() {
        Host host = importing(HEAD, new String[]{"IMP03", "Bad", "FY2025", "M02", "Entity", "", "E99", "CNY", "1", ""});
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入失败：第2行Entity成员E99不存在。"));
        assertEquals(2, BusinessDataServiceHelper.load("emr_rptadjust", "id", new QFilter[0]).length);
    }
}
