/*
 * Exercises the indicator list page and the indicator edit page of model 1 over a two-level type
 * tree, root 71 with child 72. The list tests click a type node, enable and delete indicators, and
 * delete types, then check the messages and the stored rows. The third test opens the edit page
 * with a template cell bean, saves it twice and then opens the saved indicator from the list.
 */
package kd.epm.emr.formplugin.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The indicator list filters by the type clicked, enables and deletes indicators; the indicator edit page fills itself from a template cell and saves. */
public class EmrIndexManagerListPluginTest {

    /**
     * The longnumber is the path of ids joined with "!", so 72 under 71 has "71!72".
     */
    private static final String TYPES = "\"emr_index_type\": [{\"id\": 71, \"number\": \"ROOT\", \"name\": \"All indicators\", \"model\": 1, \"longnumber\": \"71\"},"
            + "{\"id\": 72, \"number\": \"OPS\", \"name\": \"Operations\", \"model\": 1, \"longnumber\": \"71!72\", \"parent\": {\"$ref\": \"emr_index_type\", \"id\": 71}}]";

    @Test
    public void listFiltersByTypeEnablesAndDeletes() {
        // I1 sits under type 72 and I2 under root 71, both with status "0".
        String infos = TYPES + ", \"emr_index_info\": [{\"id\": 81, \"number\": \"I1\", \"name\": \"Revenue\", \"model\": 1, \"indextype\": 72, \"status\": \"0\"},"
                + "{\"id\": 82, \"number\": \"I2\", \"name\": \"Cost\", \"model\": 1, \"indextype\": 71, \"status\": \"0\"}]";
        // The steps in order: click type 72, enable with no selection, select I1 and enable it,
        // delete type 72, click type 71, select I2, delete it and confirm.
        Host host = BaseData.run(BaseData.script(infos, "emr_indexmanager", "\"KEY_MODEL_ID\": \"1\"",
                "{\"node\": \"72\", \"on\": \"treeviewap\"}, {\"item\": \"btn_list_enable\", \"on\": \"operationtoor\"},"
                        + "{\"select\": [81], \"on\": \"billlistap\"}, {\"item\": \"btn_list_enable\", \"on\": \"operationtoor\"},"
                        + "{\"click\": \"btndel\"}, {\"node\": \"71\", \"on\": \"treeviewap\"}, {\"select\": [82], \"on\": \"billlistap\"},"
                        + "{\"item\": \"btn_list_del\", \"on\": \"operationtoor\"}, {\"answer\": \"Yes\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // Under type 72 only I1 is listed, not I2 of the root type.
        assertTrue(out, out.contains("\"rows\":[[\"I1\",\"Revenue\",\"0\"]]"));
        assertTrue(out, out.contains("请选择一条数据。"));
        // The second enable, with I1 selected, changes its status from "0" to "1".
        assertEquals("1", QueryServiceHelper.queryOne("emr_index_info", "status", new QFilter[]{new QFilter("id", "=", 81L)}).getString("status"));
        // Type 72 still holds I1, so its delete is refused and the type stays.
        assertTrue(out, out.contains("当前分类下级存在指标信息，删除失败。"));
        // The Yes answer confirms the delete of I2.
        assertFalse(QueryServiceHelper.exists("emr_index_info", new QFilter[]{new QFilter("id", "=", 82L)}));
        assertTrue(QueryServiceHelper.exists("emr_index_type", new QFilter[]{new QFilter("id", "=", 72L)}));
    }

    /** A type without indicators is deleted together with the types below it. */
    @Test
    public void aDeletedTypeTakesItsChildTypesAlong() {
        // With no indicators, deleting root type 71 is allowed once confirmed.
        Host host = BaseData.run(BaseData.script(TYPES, "emr_indexmanager", "\"KEY_MODEL_ID\": \"1\"",
                "{\"node\": \"71\", \"on\": \"treeviewap\"}, {\"click\": \"btndel\"}, {\"answer\": \"Yes\"}"));
        BaseData.assertNoException(host);
        assertTrue(BaseData.text(host.getLines()), BaseData.text(host.getLines()).contains("指标分类删除成功。"));
        // Child type 72 is deleted along with its parent.
        assertFalse(QueryServiceHelper.exists("emr_index_type", new QFilter[]{new QFilter("id", "in", new Long[]{71L, 72L})}));
    }

    @Test
    public void anIndicatorOpenedFromATemplateCellIsFilledAndSaved() {
        // I0 only holds the number tried first
        String seed = TYPES + ", \"emr_index_info\": [{\"id\": 80, \"number\": \"I0\", \"name\": \"Seed\", \"model\": 1, \"status\": \"1\"}]";
        // The bean names business model 31, cell A1, value field 53, one relation member (fieldId
        // 51, memberId 102) and one viewpoint member for Currency (fieldId 52, memberId 402).
        JSONObject bean = JSON.parseObject("{\"modelId\": 1, \"bizModelId\": 31, \"templateId\": 0, \"point\": \"A1\", \"valFeildId\": 53,"
                + " \"relationMembers\": [{\"dimNumber\": \"Entity\", \"fieldId\": 51, \"memberId\": 102, \"memberNumber\": \"E01\", \"scope\": 1}],"
                + " \"viewpointmembentry\": {\"Currency\": {\"dimNumber\": \"Currency\", \"fieldId\": 52, \"memberId\": 402, \"memberNumber\": \"CNY\"}},"
                + " \"pagemembentry\": [\"Year\"], \"pageDims\": [\"Period\"], \"rcDimMemMap\": {}}");
        // JSON.toJSONString of a String produces a quoted and escaped JSON string, so the page
        // receives the bean as a string parameter holding JSON rather than as a nested object.
        String params = "\"status\": \"ADDNEW\", \"KEY_MODEL_ID\": 1, \"emrIndexInfoBean\": " + JSON.toJSONString(bean.toJSONString());
        // The first save uses number I0, already taken by the seed, and must be refused; the
        // second uses a new number and type 72.
        Host host = BaseData.run(BaseData.script(seed, "emr_index_info", params,
                "{\"set\": \"number\", \"value\": \"I0\"}, {\"op\": \"save\"},"
                        + "{\"set\": \"number\", \"value\": \"IDX1\"}, {\"set\": \"name\", \"value\": \"Index 1\"}, {\"set\": \"indextype\", \"value\": 72}, {\"op\": \"save\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("”I0“编码重复。"));
        // Relation row 0 takes its member name from the relation member, and row 1 takes it from
        // the Currency viewpoint member.
        assertTrue(out, out.contains("\"field\":\"r_membername\",\"row\":0,\"value\":{\"zh_CN\":\"Entity 01\"}"));
        assertTrue(out, out.contains("\"field\":\"r_membername\",\"row\":1,\"value\":{\"zh_CN\":\"Yuan\"}"));
        // After a successful save the page returns emr_index_info_ok to its caller.
        assertTrue(out, out.contains("\"data\":\"emr_index_info_ok\""));
        DynamicObject saved = QueryServiceHelper.queryOne("emr_index_info", "id,bizmodel,valfield,point,source", new QFilter[]{new QFilter("number", "=", "IDX1")});
        assertEquals(31L, saved.getLong("bizmodel"));
        assertEquals("A1", saved.getString("point"));
        // The bean's business model and point are stored, along with source "1".
        assertEquals("1", saved.getString("source"));

        // the saved indicator opened from the list shows its relation rows with their member names
        Host view = Host.run("{\"form\": \"emr_indexmanager\", \"params\": {\"KEY_MODEL_ID\": \"1\"},"
                + " \"steps\": [{\"node\": \"72\", \"on\": \"treeviewap\"}, {\"hyperlink\": \"number\", \"row\": 0, \"on\": \"billlistap\"}]}");
        // A second host opens the list, clicks type 72 and follows the number link of row 0, the
        // saved IDX1.
        BaseData.assertNoException(view);
        out = BaseData.text(view.getLines());
        // The opened indicator is in VIEW status, and its relation rows carry the member names
        // again.
        assertTrue(out, out.contains("\"status\":\"VIEW\"") && out.contains("\"r_membername\":{\"zh_CN\":\"Entity 01\"}"));
    }
}
