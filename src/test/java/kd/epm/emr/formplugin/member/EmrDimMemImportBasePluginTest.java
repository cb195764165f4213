/*
 * Tests importing members from Excel into the Entity dimension, with the import opened from the
 * dimension manager. In "new" mode the file may only add members. A row naming an existing member
 * refuses the whole file, including its other rows and other sheets. "override" mode updates the
 * existing member. Parents can be named by rows earlier in the same file.
 */
package kd.epm.emr.formplugin.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Members are imported from Excel into a dimension view; a file naming an existing member is refused in add-only mode. */
public class EmrDimMemImportBasePluginTest {

    /**
     * Selects dimension 11 (Entity), opens its member import and sets the import mode before any
     * file is uploaded.
     */
    private static Host open(String importType) {
        // the member import of dimension Entity, opened from the dimension manager
        return BaseData.run(BaseData.script("", "emr_dimension", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [11]},"
                + " {\"item\": \"btn_importmember\", \"on\": \"toolbarap\"}, {\"set\": \"radiogroupfield\", \"value\": \"" + importType + "\"}"));
    }

    @Test
    public void newMembersAreAddedUnderTheirParents() {
        Host host = open("new");
        // E031 names E03 as its parent, and E03 is added by the row just before it in the same
        // file.
        host.step(BaseData.upload("members.xlsx", null, new String[][]{
                {"number", "name", "parent"}, {"E03", "Entity 03", "Entity"}, {"E031", "Entity 03-1", "E03"}}));
        String out = BaseData.text(host.step("{\"click\": \"btnok\"}"));
        BaseData.assertNoException(host);
        assertTrue(out, out.contains("导入成功"));
        DynamicObject child = QueryServiceHelper.queryOne("emr_structofentity", "id,parent,view,dimension",
                new QFilter[]{new QFilter("number", "=", "E031")});
        DynamicObject parent = QueryServiceHelper.queryOne("emr_structofentity", "id,parent", new QFilter[]{new QFilter("number", "=", "E03")});
        // E031 hangs under the new E03, and E03 hangs under member 101, which is the row's parent
        // "Entity".
        assertEquals(parent.getLong("id"), child.getLong("parent"));
        assertEquals(101L, parent.getLong("parent"));
    }

    @Test
    public void anExistingMemberIsRefusedWhenOnlyAdding() {
        Host host = open("new");
        host.step(BaseData.upload("members.xlsx", null, new String[][]{
                {"number", "name", "parent"}, {"E01", "Renamed", "Entity"}, {"E05", "Entity 05", "Entity"}}));
        // E01 already exists, so add-only mode refuses the file.
        String out = BaseData.text(host.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("导入失败"));
        // E05 is not added either, which shows that the whole file is refused and not just the E01
        // row.
        assertEquals(0, QueryServiceHelper.query("emr_structofentity", "id", new QFilter[]{new QFilter("number", "=", "E05")}).size());

        // The same E01 row in override mode replaces the name, changing it to "Renamed".
        host = open("override");
        host.step(BaseData.upload("members.xlsx", null, new String[][]{
                {"number", "name", "parent"}, {"E01", "Renamed", "Entity"}}));
        out = BaseData.text(host.step("{\"click\": \"btnok\"}"));
        assertTrue(out, out.contains("导入成功"));
        assertEquals("Renamed", QueryServiceHelper.queryOne("emr_structofentity", "name", new QFilter[]{new QFilter("number", "=", "E01")}).getString("name"));
    }

    @Test
    public void aLaterSheetCannotHangMembersUnderAMemberOfARefusedSheet() throws IOException {
        Host host = open("new");
        // sheet 1 adds E03 but is refused for its existing E01; sheet 2 hangs E031 under E03
        File file = BaseData.workbook("members", new String[][] {{"number", "name", "parent"}, {"E03", "Entity 03", "Entity"}, {"E01", "Renamed", "Entity"}},
                new String[][] {{"number", "name", "parent"}, {"E031", "Entity 03-1", "E03"}});
        // The backslashes of the path are turned into slashes, because a bare backslash inside a
        // JSON string would be read as an escape.
        host.step("{\"upload\": \"members.xlsx\", \"path\": \"" + file.getPath().replace("\\", "/") + "\"}");
        String out = BaseData.text(host.step("{\"click\": \"btnok\"}"));
        // The file is deleted before the asserts, so a failing assert does not leave it behind.
        file.delete();
        assertTrue(out, out.contains("导入失败"));
        // Neither E03 from the refused sheet nor E031 from the later sheet is stored.
        assertEquals(0, QueryServiceHelper.query("emr_structofentity", "id", new QFilter[]{new QFilter("number", "in", new String[]{"E03", "E031"})}).size());
    }
}
