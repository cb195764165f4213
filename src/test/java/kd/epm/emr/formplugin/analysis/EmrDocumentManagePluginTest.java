/*
 * Drives emr_doc_manage's delete and upload items through the host and counts emr_docmodel rows of
 * model 1 before and after. The first script opens the page, and the steps after it go to
 * whichever page is in front, so a dialog stays the target until it closes. The DOCS text is
 * rewritten with replace to move the documents under a workbench catalog or to add a same-named
 * link in another folder.
 */
package kd.epm.emr.formplugin.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Document management (emr_doc_manage with its upload page), run through the host stand-in. */
public class EmrDocumentManagePluginTest {

    /**
     * Two documents of model 1 at the root (parentid 0); the tests edit this text with replace to
     * move them or add a third.
     */
    static final String DOCS = "\"emr_docmodel\": ["
            + "{\"id\": 9001, \"number\": \"D1\", \"name\": \"Budget.docx\", \"url\": \"/files/budget.docx\", \"model\": 1, \"parentid\": 0},"
            + "{\"id\": 9002, \"number\": \"D2\", \"name\": \"Audit.pdf\", \"url\": \"/files/audit.pdf\", \"model\": 1, \"parentid\": 0}]";

    /**
     * Counts documents of model 1. Every fixture document belongs to model 1, so this is the total
     * the assertions track.
     */
    static long docs() {
        return QueryServiceHelper.query("emr_docmodel", "id", new QFilter[] {new QFilter("model", "=", 1L)}).size();
    }

    @Test
    public void deletingAsksFirstAndNeedsASelection() {
        Host host = BaseData.run(BaseData.script(DOCS, "emr_doc_manage", "\"KEY_MODEL_ID\": 1",
                "{\"item\": \"baritemap_delete\", \"on\": \"toolbarap\"}"));
        BaseData.assertNoException(host);
        // With nothing selected, the delete only warns and removes nothing.
        assertTrue(BaseData.text(host.getLines()).contains("请选择文件进行删除。"));
        assertEquals(2, docs());
        // Selecting both rows makes the next delete ask for confirmation, and the Yes answer then
        // deletes.
        host.step("{\"select\": [9001, 9002]}");
        String confirm = BaseData.text(host.step("{\"item\": \"baritemap_delete\", \"on\": \"toolbarap\"}"));
        assertTrue(confirm, confirm.contains("是否删除？"));
        String deleted = BaseData.text(host.step("{\"answer\": \"Yes\"}"));
        assertTrue(deleted, deleted.contains("删除成功。"));
        assertEquals(0, docs());
        // The success output lists the deleted names joined by a semicolon.
        assertTrue(deleted.contains("Budget.docx;Audit.pdf"));
    }

    @Test
    public void uploadingALinkNeedsANameAndAddsTheDocument() {
        // Type 1 with an address is a link upload. The empty name makes the first confirm fail, so
        // the dialog stays open for the name set in the next step.
        Host host = BaseData.run(BaseData.script(DOCS, "emr_doc_manage", "\"KEY_MODEL_ID\": 1",
                "{\"item\": \"baritemap_upload\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"type\", \"value\": \"1\"}, {\"set\": \"name\", \"value\": \"\"},"
                        + "{\"set\": \"address\", \"value\": \"https://example.com/plan\"}, {\"click\": \"confirm\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"formId\":\"emr_doc_uploads\""));
        assertTrue(out.contains("文件名称不能为空。"));
        assertEquals(2, docs());
        // The dialog is still the target, so setting the name and confirming again saves a third
        // document.
        host.step("{\"set\": \"name\", \"value\": \"Plan link\"}");
        String saved = BaseData.text(host.step("{\"click\": \"confirm\"}"));
        assertTrue(saved, saved.contains("上传成功。"));
        assertEquals(3, docs());
        // The stored url is the address typed in the dialog.
        assertEquals("https://example.com/plan", QueryServiceHelper.queryOne("emr_docmodel", "url",
                new QFilter[] {new QFilter("name", "=", "Plan link")}).getString("url"));
    }

    /** The workbench's static-file catalog opens the page as a tab: its list shows the catalog's documents of the model. */
    @Test
    public void theWorkbenchTabListsItsCatalogsDocumentsWhenShown() {
        // Moves both documents under catalog 40, whose displaytype holds 2, and opens the
        // workbench home with no steps.
        Host host = BaseData.run(BaseData.script(DOCS.replace("\"parentid\": 0}]", "\"parentid\": 40}]") + ", \"emr_workbench_catalog\": [{\"id\": 40,"
                + " \"model\": 1, \"number\": \"root\", \"name\": \"Workbench\", \"parent\": 0, \"sequence\": 1, \"displaytype\": \",2,\"}]",
                "emr_workbench_home", "", ""));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The first row is 9002, so the tab's list is filled from the catalog's documents as soon
        // as it is shown.
        assertTrue(out, out.contains("\"form\":\"emr_doc_manage\",\"key\":\"billlistap\",\"rows\":[[9002,\"D2\",\"Audit.pdf\""));
    }

    /** The users picked in the user picker get a message when the link is uploaded. */
    @Test
    public void theUsersPickedInTheUserPickerAreToldOfTheUpload() {
        // With sendmsg ticked, the user field opens emr_docuser, whose baseuser F7 picks users 5
        // and 6 in bos_listf7. OK returns to the upload dialog, and confirm names that dialog's
        // form.
        Host host = BaseData.run(BaseData.script(DOCS + ", \"bos_user\": [{\"id\": 5, \"number\": \"u5\", \"name\": \"Li Lei\"},"
                + " {\"id\": 6, \"number\": \"u6\", \"name\": \"Han Mei\"}]", "emr_doc_manage", "\"KEY_MODEL_ID\": 1",
                "{\"item\": \"baritemap_upload\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"type\", \"value\": \"1\"}, {\"set\": \"name\", \"value\": \"Plan link\"},"
                        + "{\"set\": \"address\", \"value\": \"https://example.com/plan\"}, {\"set\": \"sendmsg\", \"value\": true},"
                        + "{\"click\": \"user\"}, {\"f7\": \"baseuser\"}, {\"pick\": [5, 6], \"form\": \"bos_listf7\"},"
                        + "{\"click\": \"btnok\", \"form\": \"emr_docuser\"}, {\"click\": \"confirm\", \"form\": \"emr_doc_uploads\"}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The picked names are written to the user field joined by a semicolon.
        assertTrue(out, out.contains("\"field\":\"user\",\"value\":\"Li Lei;Han Mei\""));
        // The message goes to message-center with the user ids 5 and 6.
        assertTrue(out, out.contains("\"message-center\"") && out.contains("\"users\":[5,6]"));
        assertEquals(3, docs());
    }
    /** A link uploaded with cover to the root replaces the root's same-named link only, not one in another folder. */
    @Test
    public void coverUploadToTheRootLeavesASameNamedLinkInAnotherFolder() {
        // Adds 9003, a type 2 link of the same name under folder 40, while the upload with cover
        // is made at the root.
        Host host = BaseData.run(BaseData.script(DOCS.replace("}]", "},"
                + " {\"id\": 9003, \"number\": \"D3\", \"name\": \"Plan link\", \"type\": \"2\", \"url\": \"https://example.com/old\", \"model\": 1, \"parentid\": 40}]"),
                "emr_doc_manage", "\"KEY_MODEL_ID\": 1",
                "{\"item\": \"baritemap_upload\", \"on\": \"toolbarap\"},"
                        + "{\"set\": \"type\", \"value\": \"1\"}, {\"set\": \"name\", \"value\": \"Plan link\"}, {\"set\": \"cover\", \"value\": true},"
                        + "{\"set\": \"address\", \"value\": \"https://example.com/plan\"}, {\"click\": \"confirm\"}"));
        BaseData.assertNoException(host);
        assertTrue(BaseData.text(host.getLines()).contains("上传成功。"));
        // Four documents: cover found no same-named link at the root, so a new one was added
        // instead of 9003 being replaced.
        assertEquals(4, docs());
        // 9003 keeps its old url.
        assertEquals("https://example.com/old", QueryServiceHelper.queryOne("emr_docmodel", "url",
                new QFilter[] {new QFilter("id", "=", 9003L)}).getString("url"));
    }
}
