/*
 * Drives the dimension page for model 1 to import Currency members from basedata. The steps select
 * dimension 14, open the import, pick both bd_currency rows in the dynamic basedata F7 and
 * confirm. The assertions then read the listed rows and the stored member tree.
 */
package kd.epm.emr.formplugin.basedataf7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * The basedata F7 pages as the program opens them: the dynamic basedata F7 of the member import from basedata
 * lists the basedata rows and returns the picked ones, which become members of the dimension.
 */
public class EmrBaseDataF7PluginTest {

    @Test
    public void picksOfTheDynamicBasedataF7BecomeMembers() {
        // GBP (801) is new, while USD (802) matches member 403 already in the Currency tree.
        Host host = BaseData.run(BaseData.script("\"bd_currency\": [{\"id\": 801, \"number\": \"GBP\", \"name\": \"Pound\"},"
                        + " {\"id\": 802, \"number\": \"USD\", \"name\": \"Dollar\"}]", "emr_dimension", "",
                "{\"set\": \"model\", \"value\": 1}, {\"select\": [14]}, {\"item\": \"btn_importbd\", \"on\": \"toolbarap\"},"
                        + "{\"f7\": \"basedatas\"}, {\"pick\": [801, 802]}, {\"click\": \"btnok\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"form\":\"emr_basedataf7\"") && out.contains("kd.epm.emr.formplugin.basedataf7.EmrBaseDataDyF7Plugin"));
        // The F7 lists each basedata row as id, number and name.
        assertTrue(out, out.contains("\"rows\":[[801,\"GBP\",\"Pound\"],[802,\"USD\",\"Dollar\"]]"));
        // USD is a member already: only GBP is added, under the dimension's root member
        assertTrue(out, out.contains("新增1个成员"));
        // Member 401 is the root of the Currency tree.
        assertEquals(401L, QueryServiceHelper.queryOne("epbs_currencymembertree", "parent", new QFilter[]{new QFilter("number", "=", "GBP")}).getLong("parent"));
    }
}
