package kd.epm.emr.formplugin.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.Pair;
import standin.Host;

/** J11: mapping rows imported from Excel (entity to currency) come back to the mapping page; an unknown member keeps the dialog open. */
public class EmrMappingImportBasePluginTest {

    private static Host importing(String[]... rows) {
        Host host = BaseData.run(BaseData.script("", EmrMappingImportBasePlugin.class.getName(),
                "\"KEY_MODEL_ID\": 1, \"model\": 1, \"bizmodel\": 31, \"origin_dimfield\": \"[51]\", \"target_dimfield\": \"[52]\"", ""));
        host.step(BaseData.upload("mapping.xlsx", null, rows));
        host.step("{\"click\": \"btnok\"}");
        return host;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void rowsComeBackToTheMappingPage() {
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E01", "CNY"}, new String[]{"E02", "USD"});
        BaseData.assertNoException(host);
        Pair<Boolean, List<EmrMappingRelationEntryRowVo>> back = (Pair<Boolean, List<EmrMappingRelationEntryRowVo>>) host.getView().getReturnData();
        assertEquals(2, back.getP2().size());
        assertEquals(Long.valueOf(102L), back.getP2().get(0).getOriginEntryVoList().get(0).getMemberId());
        assertEquals(Long.valueOf(403L), back.getP2().get(1).getTargetEntryVoList().get(0).getMemberId());
        assertTrue(host.getView().isClosed());
    }

    @Test
    public void anUnknownMemberKeepsTheDialogOpen() {
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E99", "CNY"});
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入失败"));
        assertFalse(host.getView().isClosed());
    }
}
