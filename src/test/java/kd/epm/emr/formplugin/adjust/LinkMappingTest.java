package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** J41: the base info of a new link mapping comes back checked (a blank number is refused); a saved mapping reads back as a configuration. */
public class LinkMappingTest {
    static IFormView page;

    static Host openBaseInfo() {
        Host host = AdjustData.run(AdjustMutexLockAndProgressTest.LOCKS + ", \"emr_linkmappingbaseinfo\": [{\"id\": 1, \"number\": \"x\", \"name\": {\"zh_CN\": \"x\"},"
                + " \"description\": \"x\", \"scenarioset\": \"x\", \"processset\": \"x\", \"applyentity\": \"x\", \"effectiveperiod\": \"x\"}]", "emr_adjustmutilocklist", "", "");
        LinkageMappingBaseInfo info = new LinkageMappingBaseInfo();
        info.setId(8801L);
        info.setModelId(1L);
        info.setBizModelId(31L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("emr_linkmappingbaseinfo");
        p.setCustomParam("model", 1L);
        p.setCustomParam("bizmodel", 31L);
        p.setCustomParam("KEY_MODEL_ID", 1L);
        p.setCustomParam("CACHE_LINKMAPPINGBASEINFO", ObjectSerialUtil.toByteSerialized(info));
        host.getView().showForm(p);
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if ("emr_linkmappingbaseinfo".equals(v.getFormShowParameter().getFormId())) {
                page = v;
            }
        }
        return host;
    }

    @Test
    public void baseInfoComesBackChecked() {
        Host host = openBaseInfo();
        host.step("{\"click\": \"btnok\", \"form\": \"emr_linkmappingbaseinfo\"}");
        page.getModel().setValue("number", "LM01");
        page.getModel().setValue("name", new LocaleString("Link 1"));
        host.step("{\"click\": \"btnok\", \"form\": \"emr_linkmappingbaseinfo\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请输入编码。"));
        LinkageMappingBaseInfo back = ObjectSerialUtil.deSerializedBytes((String) ((kd.bos.mvc.form.FormView) page).getReturnData());
        assertEquals("LM01", back.getNumber());
        assertEquals(Long.valueOf(8801L), back.getId());
    }

    @Test
    public void aSavedMappingReadsBackAsAConfiguration() {
        openBaseInfo();
        LinkageMappingBaseInfo info = new LinkageMappingBaseInfo();
        info.setId(8802L);
        info.setModelId(1L);
        info.setBizModelId(31L);
        info.setNumber("LM02");
        info.setName(new LocaleString("Link 2"));
        DynamicObject head = info.genDynamicObject();
        for (String group : new String[]{"1", "2"}) {
            DynamicObject row = head.getDynamicObjectCollection("linkmapping").addNew();
            row.set("groupnum", group);
            row.set("linkagetype", "1".equals(group) ? "3" : "2");
            row.set("weight", "1".equals(group) ? null : "0.5");
            DynamicObject dim = row.getDynamicObjectCollection("detaildim").addNew();
            dim.set("dimension", 11L);
            dim.set("memid", "1".equals(group) ? 102L : 103L);
            dim.set("range", 10);
            dim.set("except", "0");
        }
        SaveServiceHelper.save(new DynamicObject[]{head});
        AdjustLinkMappingHelper.clearLinkMappingConfigCache(null);
        LinkageConfiguration conf = AdjustLinkMappingHelper.queryLinkMappingConfigById(1L, 31L, 8802L);
        assertNotNull(conf);
        assertEquals("LM02", conf.getBaseInfo().getNumber());
        assertEquals(2, conf.getItemList().size());
        assertEquals("3", conf.getItemList().get(0).getLinkageType().getType());
        assertEquals("E01 Entity 01", AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(conf.getItemList().get(0).getDimMemSelectRangeMap().values(),
                kd.epm.epbs.common.enums.ShowTypeEnum.NUMNAME));
        assertTrue(AdjustLinkMappingHelper.queryLinkDetailDimensionMap(1L, 31L).containsKey("Entity"));
    }

    /** The list's number link opens the mapping's config page; a zero target weight is refused, then the mapping is saved. */
    @Test
    public void configOpenedFromTheListSavesTheMapping() {
        String group = "{\"groupnum\": \"%s\", \"linkagetype\": \"%s\", \"weight\": \"%s\", \"detaildim\": [{\"dimension\": 11, \"memid\": %s, \"range\": 10, \"except\": \"0\"}]}";
        String mapping = ", \"emr_linkmappingentity\": [{\"id\": 8803, \"model\": 1, \"bizmodel\": 31, \"number\": \"LM03\", \"name\": \"Link 3\", \"status\": \"1\","
                + " \"linkmapping\": [" + String.format(group, "1", "3", "", "102") + ", " + String.format(group, "2", "2", "0.5", "103") + "]}]";
        // the config page's two group entries and their fields, as its form metadata declares them
        String page = ", \"emr_linkmappingconfig\": [{\"id\": 900, \"entity1\": [{\"seq\": 1, \"linkagetype1\": \"\", \"weight1\": \"\", \"operator1\": \"\","
                + " \"rowdata1\": \"\", \"showtext1\": \"\"}], \"entity2\": [{\"seq\": 1, \"linkagetype2\": \"\", \"weight2\": \"\", \"operator2\": \"\","
                + " \"rowdata2\": \"\", \"showtext2\": \"\"}]}]";
        String weight = "{\"form\": \"emr_linkmappingconfig\", \"set\": \"weight2\", \"value\": \"%s\", \"row\": 0, \"entry\": \"entity2\"}, "
                + "{\"form\": \"emr_linkmappingconfig\", \"item\": \"bar_save\", \"on\": \"toolbar\"}";
        Host host = AdjustData.run(AdjustMutexLockAndProgressTest.LOCKS + mapping + page, "emr_linkmappinglist", "",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"node\": \"0\", \"on\": \"treeviewap_template\"},"
                + " {\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\"}, " + String.format(weight, "0") + ", " + String.format(weight, "0.8"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("_emr_8803\""));
        assertTrue(out, out.contains("组2第1行，请填写目标权重。"));
        assertTrue(out, out.contains("保存成功。"));
        AdjustLinkMappingHelper.clearLinkMappingConfigCache(null);
        LinkageConfiguration conf = AdjustLinkMappingHelper.queryLinkMappingConfigById(1L, 31L, 8803L);
        assertEquals(2, conf.getItemList().size());
        assertEquals("0.8", String.valueOf(conf.getItemList().get(1).getWeight()));
        assertEquals("E02 Entity 02", AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(conf.getItemList().get(1).getDimMemSelectRangeMap().values(),
                kd.epm.epbs.common.enums.ShowTypeEnum.NUMNAME));
    }
}
