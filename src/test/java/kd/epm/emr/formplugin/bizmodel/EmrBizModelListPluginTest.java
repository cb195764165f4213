/*
 * Checks the business model list behind a permission set. The target side, reached from the data
 * permission page with BM1 already in its set, offers only enabled relation models outside the
 * set. The source side, opened directly with isSource true, lists no rows.
 */
package kd.epm.emr.formplugin.bizmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.list.BillList;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** The business model list offered by a permission set (the data permission page's btn_addbizmodel) lists the model's enabled relation models not yet in the set, each with its type's caption; the source side lists none. */
public class EmrBizModelListPluginTest {

    /**
     * BM1 is in the set, BM3 has type "1", and BM4 has enable "0"; only BM2 meets every condition.
     */
    private static final String MODELS = "\"emr_bizmodel\": [{\"id\": 31, \"number\": \"BM1\", \"name\": \"In set\", \"model\": 1, \"type\": \"2\", \"enable\": \"1\", \"dseq\": 1},"
            + "{\"id\": 32, \"number\": \"BM2\", \"name\": \"Offered\", \"model\": 1, \"type\": \"2\", \"enable\": \"1\", \"dseq\": 2},"
            + "{\"id\": 33, \"number\": \"BM3\", \"name\": \"Multidimensional\", \"model\": 1, \"type\": \"1\", \"enable\": \"1\", \"dseq\": 3},"
            + "{\"id\": 34, \"number\": \"BM4\", \"name\": \"Disabled\", \"model\": 1, \"type\": \"2\", \"enable\": \"0\", \"dseq\": 4}]";

    /**
     * The set holding BM1 (id 31) is wrapped in a TabInfo and byte-serialized. It is then
     * JSON-quoted so authsetvalues carries it as a string.
     */
    private static String params(boolean source) {
        AuthBizBean set = new AuthBizBean("emr_bizmodel");
        set.getDatas().put(31L, "BM1");
        String values = ObjectSerialUtil.toByteSerialized(new TabInfo<>("bizmodel", set));
        return "\"model\": 1, \"isSource\": " + source + ", \"authsetvalues\": " + JSON.toJSONString(values);
    }

    /**
     * Reads the primary keys of every row the list shows.
     */
    private static List<Object> rows(Host host) {
        BillList list = host.getView().getControl("billlistap");
        return Arrays.asList(list.getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    @Test
    public void targetSideOffersOnlyEnabledRelationModelsOutsideTheSet() {
        // the data permission page, whose tree holds BM1 already, adds business models through this list
        Host host = BaseData.run(BaseData.script(MODELS + ", \"epbs_dataauthset\": [{\"id\": 71, \"model\": 1, \"entitynumber\": \"emr_bizmodel\", \"number\": \"BM1\", \"name\": \"In set\"}]",
                "emr_dataperm", "", "{\"set\": \"model\", \"value\": 1}, {\"item\": \"btn_addbizmodel\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The single row carries BM2's number, its name and the caption of its type.
        assertTrue(out, out.contains("\"form\":\"emr_bizmodelauthsetf7\",\"key\":\"billlistap\",\"rows\":[[\"BM2\",\"Offered\",\"关系模型\"]]"));
        assertTrue(out, !out.contains("[\"BM1\"") && !out.contains("[\"BM3\"") && !out.contains("[\"BM4\""));
    }

    @Test
    public void sourceSideListsNothing() {
        // The form is opened by the plugin's class name with the serialized set and isSource true.
        Host host = BaseData.run(BaseData.script(MODELS, EmrBizModelListPlugin.class.getName(), params(true), ""));
        BaseData.assertNoException(host);
        assertEquals(Arrays.asList(), rows(host));
    }
}
