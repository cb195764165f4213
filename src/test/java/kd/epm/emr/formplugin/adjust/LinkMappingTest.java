/*
 * Checks link mappings in two ways. One test builds a mapping from LinkageMappingBaseInfo, saves
 * it directly and reads it back through AdjustLinkMappingHelper. The other scripts the mapping
 * list, base-info dialog and config page, then reads the result the same way. Both clear the
 * helper's config cache before querying, so the read reflects the stored rows.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Link mappings: the list, base info and config page save a mapping; a saved mapping reads back as a configuration. */
public class LinkMappingTest {
    @Test
    public void aSavedMappingReadsBackAsAConfiguration() {
        // Starts the Host on the mapping list with no data and no steps before the direct calls
        // below.
        AdjustData.run("", "emr_linkmappinglist", "", "");
        LinkageMappingBaseInfo info = new LinkageMappingBaseInfo();
        info.setId(8802L);
        info.setModelId(1L);
        info.setBizModelId(31L);
        info.setNumber("LM02");
        info.setName(new LocaleString("Link 2"));
        // genDynamicObject turns the base info into the head record that the group rows are added
        // to.
        DynamicObject head = info.genDynamicObject();
        // Group 1 is linkage type 3 with no weight on member 102. Group 2 is type 2 with weight
        // 0.5 on member 103. Each has one detail-dimension row on dimension 11 with range 10 and
        // except 0.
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
        // Saved directly, so the config page's weight check does not apply to group 1's missing
        // weight.
        SaveServiceHelper.save(new DynamicObject[]{head});
        // Cleared with null so the query below cannot return a configuration cached before this
        // save.
        AdjustLinkMappingHelper.clearLinkMappingConfigCache(null);
        // Looked up by model 1, business model 31 and mapping id 8802.
        LinkageConfiguration conf = AdjustLinkMappingHelper.queryLinkMappingConfigById(1L, 31L, 8802L);
        assertNotNull(conf);
        assertEquals("LM02", conf.getBaseInfo().getNumber());
        assertEquals(2, conf.getItemList().size());
        // Items keep group order, so index 0 is group 1 with type 3.
        assertEquals("3", conf.getItemList().get(0).getLinkageType().getType());
        // Group 1's member 102 renders as E01 Entity 01 under the NUMNAME show type.
        assertEquals("E01 Entity 01", AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(conf.getItemList().get(0).getDimMemSelectRangeMap().values(),
                kd.epm.epbs.common.enums.ShowTypeEnum.NUMNAME));
        // The business model's detail dimensions are keyed by dimension name, so Entity must be
        // present.
        assertTrue(AdjustLinkMappingHelper.queryLinkDetailDimensionMap(1L, 31L).containsKey("Entity"));
    }

    /**
     * The list (a page of the app menu): a new mapping's base info refuses a blank number, then opens its config page;
     * a mapping's number link opens its config page; a zero target weight is refused, then the mapping is saved.
     */
    @Test
    public void configOpenedFromTheListSavesTheMapping() {
        // Template for one group row: group number, linkage type, weight as text and member id,
        // always on dimension 11 with range 10.
        String group = "{\"groupnum\": \"%s\", \"linkagetype\": \"%s\", \"weight\": \"%s\", \"detaildim\": [{\"dimension\": 11, \"memid\": %s, \"range\": 10, \"except\": \"0\"}]}";
        // Stored mapping LM03 (8803): group 1 of type 3 with a blank weight on 102, and group 2 of
        // type 2 with weight 0.5 on 103.
        String mapping = "\"emr_linkmappingentity\": [{\"id\": 8803, \"model\": 1, \"bizmodel\": 31, \"number\": \"LM03\", \"name\": \"Link 3\", \"status\": \"1\","
                + " \"linkmapping\": [" + String.format(group, "1", "3", "", "102") + ", " + String.format(group, "2", "2", "0.5", "103") + "]}]";
        // Routes a step to the base-info dialog and closes the step object itself.
        String info = ", \"form\": \"emr_linkmappingbaseinfo\"}";
        // Sets the weight on row 0 of entry entity2 in the config page, then saves. It is used
        // twice, first with 0 and then with 0.8.
        String weight = "{\"form\": \"emr_linkmappingconfig\", \"set\": \"weight2\", \"value\": \"%s\", \"row\": 0, \"entry\": \"entity2\"}, "
                + "{\"form\": \"emr_linkmappingconfig\", \"item\": \"bar_save\", \"on\": \"toolbar\"}";
        // btnok is pressed first with no number, which produces the number prompt. LM04 and its
        // name are then set and btnok opens the new mapping's config page. LM03's hyperlink then
        // opens its page, where weight 0 is refused and 0.8 is saved.
        Host host = AdjustData.run(mapping, "emr_linkmappinglist", "",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"node\": \"0\", \"on\": \"treeviewap_template\"},"
                + " {\"item\": \"btn_addnew\", \"on\": \"toolbarap\"}, {\"click\": \"btnok\"" + info + ", {\"set\": \"number\", \"value\": \"LM04\"" + info + ","
                + " {\"set\": \"name\", \"value\": {\"zh_CN\": \"Link 4\"}" + info + ", {\"click\": \"btnok\"" + info + ","
                + " {\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\", \"form\": \"emr_linkmappinglist\"}, " + String.format(weight, "0") + ", " + String.format(weight, "0.8"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请输入编码。"));
        // LM03's config page shows up under a key ending in _emr_8803.
        assertTrue(out, out.contains("_emr_8803\""));
        // A weight of 0 counts as not filled in for group 2, row 1.
        assertTrue(out, out.contains("组2第1行，请填写目标权重。"));
        assertTrue(out, out.contains("保存成功。"));
        AdjustLinkMappingHelper.clearLinkMappingConfigCache(null);
        LinkageConfiguration conf = AdjustLinkMappingHelper.queryLinkMappingConfigById(1L, 31L, 8803L);
        assertEquals(2, conf.getItemList().size());
        // Group 2's weight reads back as 0.8 after the second save.
        assertEquals("0.8", String.valueOf(conf.getItemList().get(1).getWeight()));
        // Group 2's member 103 still renders as E02 Entity 02 after saving through the page.
        assertEquals("E02 Entity 02", AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(conf.getItemList().get(1).getDimMemSelectRangeMap().values(),
                kd.epm.epbs.common.enums.ShowTypeEnum.NUMNAME));
    }
}
