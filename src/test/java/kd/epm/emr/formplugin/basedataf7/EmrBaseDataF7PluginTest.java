package kd.epm.emr.formplugin.basedataf7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J16: the basedata F7 pages (dynamic and object) open with their plug-in for the model. */
public class EmrBaseDataF7PluginTest {

    @Test
    public void bothF7PagesOpen() {
        for (String plugin : new String[]{"kd.epm.emr.formplugin.basedataf7.EmrBaseDataDyF7Plugin",
                "kd.epm.emr.formplugin.basedataf7.EmrBaseDataObjectF7Plugin"}) {
            Host host = BaseData.run(BaseData.script("", plugin, "\"model\": 1", ""));
            BaseData.assertNoException(host);
            String out = BaseData.text(host.getLines());
            assertTrue(out, out.contains("\"change\":\"open\"") && out.contains(plugin));
        }
    }
}
