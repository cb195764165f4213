package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.adjust.model.postman.ManualAdjustPostman;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/**
 * J37: the offset entry page opens a new manual adjustment of BM1 for E01 (head row of the sheet,
 * edit buttons enabled, the bottom report page and its trees); saving it empty is refused by the
 * sheet validators with every message.
 */
public class EmrAdjustOffsetPluginTest {

    static String postman() {
        ManualAdjustPostman pm = new ManualAdjustPostman();
        pm.setModelId(1L);
        pm.setBizModelId(31L);
        pm.setSceneId(502L);
        pm.setFyId(202L);
        pm.setPeriodId(302L);
        pm.setSubjectTypeId(11L);
        pm.setBelongSubjectId(102L);
        return ObjectSerialUtil.toByteSerialized(pm);
    }

    @Test
    public void opensAndRefusesAnEmptySave() {
        Host host = AdjustData.run(AdjustData.ADJUSTS + ", \"epbs_dimensionview\": [{\"id\": 44, \"number\": \"CV\", \"name\": \"Currency view\", \"dimension\": 14}]",
                "emr_adjustoffset_manentry", "\"KEY_MODEL_ID\": 1, \"postman\": \"" + postman() + "\"",
                "{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_adjustoffset_manentry\"}");
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\\\"value\\\":\\\"分组号\\\"") && out.contains("\\\"value\\\":\\\"借方\\\""));
        assertTrue(out, out.contains("\"formId\":\"emr_adjustoffset_bottom\"") && out.contains("\"form\":\"emr_adjusttree_bottom\""));
        assertTrue(out, out.contains("\"keys\":[\"btn_tempsave\",\"btn_save\",\"btn_submit\""));
        List<String> errors = host.getLines().stream().filter(l -> l.contains("\"change\":\"exception\"")).collect(Collectors.toList());
        assertEquals(out, 1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("\"in\":\"step 1\"") && errors.get(0).contains("调整单编码不能为空。")
                && errors.get(0).contains("请至少录入一行明细分录。"));
    }
}
