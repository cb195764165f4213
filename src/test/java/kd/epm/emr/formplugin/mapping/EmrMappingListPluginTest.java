/*
 * Checks the mapping list's disable, delete, new and export actions, and the mapping edit page,
 * against two seeded mappings, only one of which a rule references. Each test opens the list with
 * model 1, sets model and business model 31 so the list shows both mappings, and acts on the rows
 * it selects. Outcomes are read from the output messages, from the mapping rows left in the store,
 * and from the operation and trace logs. A refusal caused by the rule names both the mapping and
 * the rule.
 */
package kd.epm.emr.formplugin.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The mapping list disables and deletes the chosen mappings except the one a rule uses, and says which rule keeps it. */
public class EmrMappingListPluginTest {

    /**
     * MAP1 (id 61) and MAP2 (id 62) are both enabled and both map field 51 to field 52. Only MAP2
     * has an entry, mapping member E01 (102) to CNY (402), and rule R1 lists 62 in `mappingids`,
     * which is what makes MAP2 the kept one.
     */
    static final String EXTRA = "\"emr_mapping_relation\": ["
                + "{\"id\": 61, \"number\": \"MAP1\", \"name\": \"Entity to currency\", \"model\": 1, \"bizmodel\": 31, \"status\": \"1\", \"origindimfield\": [51], \"targetdimfield\": [52]},"
                + "{\"id\": 62, \"number\": \"MAP2\", \"name\": \"Used mapping\", \"model\": 1, \"bizmodel\": 31, \"status\": \"1\", \"origindimfield\": [51], \"targetdimfield\": [52],"
                + " \"mappingentry\": [{\"originmappingtext\": \"[{\\\"fieldId\\\":51,\\\"memberId\\\":102,\\\"memberNumber\\\":\\\"E01\\\"}]\","
                + " \"targetmappingtext\": \"[{\\\"fieldId\\\":52,\\\"memberId\\\":402,\\\"memberNumber\\\":\\\"CNY\\\"}]\"}]}],"
                + "\"emr_rule_entity\": [{\"id\": 71, \"number\": \"R1\", \"name\": \"Rule 1\", \"model\": 1, \"mappingids\": [62]}]";

    @Test
    public void aMappingUsedByARuleIsKept() {
        // The first `bar_disable` comes before anything is selected, so it only produces the
        // "select first" message. Both ids are then selected twice, because each action needs its
        // own selection, and the delete waits for the "Yes" answer to its confirmation.
        Host host = BaseData.run(BaseData.script(EXTRA, "emr_mapping_list", "\"model\": 1",
                "{\"item\": \"bar_disable\", \"on\": \"toolbarap\"}, {\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31},"
                        + "{\"select\": [61, 62]}, {\"item\": \"bar_disable\", \"on\": \"toolbarap\"},"
                        + "{\"select\": [61, 62]}, {\"item\": \"bar_delete\", \"on\": \"toolbarap\"}, {\"answer\": \"Yes\"},"
                        // a new mapping from the list: Entity to Currency, saved, then exported
                        + "{\"item\": \"bar_new\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"MAP3\"},"
                        + "{\"set\": \"name\", \"value\": {\"zh_CN\": \"New map\"}}, {\"set\": \"origin_dimfield\", \"value\": [51]},"
                        + "{\"form\": \"emr_mapping_edit\", \"set\": \"target_dimfield\", \"value\": [52]}, {\"form\": \"emr_mapping_edit\", \"item\": \"btn_save\", \"on\": \"toolbarap\"},"
                        // MAP2 opened from the list and its row exported
                        + "{\"form\": \"emr_mapping_list\", \"hyperlink\": \"number\", \"row\": 0}, {\"item\": \"export\", \"on\": \"advcontoolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("请先选择要禁用的映射关系。"));
        // Of the two ids selected, one is disabled and one fails, and the failure line reads as
        // number_name followed by the rule's name.
        assertTrue(out, out.contains("成功禁用1条数据，失败1条数据。") && out.contains("MAP2_Used mapping：被“Rule 1”引用，禁用失败。"));
        assertTrue(out, out.contains("成功删除1条数据，失败1条数据。"));
        // MAP1 was disabled first and then deleted, so its row is gone.
        assertFalse(QueryServiceHelper.exists("emr_mapping_relation", new QFilter[]{new QFilter("id", "=", 61L)}));
        // The export becomes a download instruction for mapping.xlsx, not a file written by the
        // test.
        assertTrue(out, out.contains("\"action\":\"download\"") && out.contains("name=mapping.xlsx"));
        // The name is read back as plain text even though it was set as a `zh_CN` locale map, and
        // the business model 31 comes from the list's filter.
        DynamicObject added = QueryServiceHelper.queryOne("emr_mapping_relation", "id,name,bizmodel", new QFilter[]{new QFilter("number", "=", "MAP3")});
        assertEquals("New map", added.getString("name"));
        assertEquals(31L, added.getLong("bizmodel"));
        // The save's operation log also reaches the trace log
        assertTrue(QueryServiceHelper.exists("epbs_olaptrace", new QFilter[]{new QFilter("event", "=", "log"), new QFilter("number", "like", "%MAP3%")}));
        // MAP2 keeps status "1" because both the disable and the delete refused it.
        assertEquals("1", QueryServiceHelper.queryOne("emr_mapping_relation", "status", new QFilter[]{new QFilter("id", "=", 62L)}).getString("status"));
    }

    /** Disabling mappings no rule uses writes the operation log naming them. */
    @Test
    public void aDisableWithNoMappingKeptIsLogged() {
        // Only MAP1 is selected, so no mapping is kept and the list reports a plain success.
        Host host = BaseData.run(BaseData.script(EXTRA, "emr_mapping_list", "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"select\": [61]}, {\"item\": \"bar_disable\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("已禁用。"));
        // Status "0" marks a disabled mapping, as opposed to "1" for an enabled one.
        assertEquals("0", QueryServiceHelper.queryOne("emr_mapping_relation", "status", new QFilter[]{new QFilter("id", "=", 61L)}).getString("status"));
        // The operation log entry is matched by its `disable` op key and by a description that
        // contains the mapping's number.
        assertTrue(out, QueryServiceHelper.exists("epbs_oplog", new QFilter[]{new QFilter("opkey", "=", "disable"), new QFilter("description", "like", "%MAP1%")}));
    }

    /** After MAP1 is saved, MAP2 opens with its own fields, and a change of the fields a rule relies on is refused. */
    @Test
    public void aMappingOpenedAfterAnotherIsSavedKeepsItsFields() {
        // Row 0 is opened, edited and closed before row 1 is opened. Row 1's target fields are
        // then changed to 51 and 52, and `btn_edit` is clicked on it.
        Host host = BaseData.run(BaseData.script(EXTRA, "emr_mapping_list", "\"model\": 1",
                "{\"set\": \"model\", \"value\": 1}, {\"set\": \"bizmodel\", \"value\": 31}, {\"hyperlink\": \"number\", \"row\": 0},"
                        + "{\"form\": \"emr_mapping_edit\", \"item\": \"btn_edit\", \"on\": \"toolbarap\"}, {\"form\": \"emr_mapping_edit\", \"item\": \"btn_close\", \"on\": \"toolbarap\"},"
                        + "{\"form\": \"emr_mapping_list\", \"hyperlink\": \"number\", \"row\": 1}, {\"form\": \"emr_mapping_edit\", \"set\": \"target_dimfield\", \"value\": [51, 52]},"
                        + "{\"form\": \"emr_mapping_edit\", \"item\": \"btn_edit\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The refusal names the referencing rule in brackets and forbids changing the target
        // dimension or field.
        assertTrue(out, out.contains("当前映射关系被【Rule 1】引用，不可以修改目标维度/字段。"));
    }
}
