/*
 * Tests importing mapping rows from Excel into mapping MAP1, which maps the entity field (51) to
 * the currency field (52). The importing helper opens the mapping page for editing, starts the
 * import, uploads the given rows and confirms with btnok. The tests then read the page output, the
 * rows shown in the emr_mapping_entryshow form, or whether the dialog is still open.
 */
package kd.epm.emr.formplugin.mapping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** Mapping rows imported from Excel (entity to currency) come back to the mapping page; an unknown member keeps the dialog open. */
public class EmrMappingImportBasePluginTest {

    /** The import of mapping MAP1 (Entity to Currency), opened from its mapping page. */
    private static Host importing(String[]... rows) {
        // Seeds MAP1 (id 61) for business model 31 and opens it in EDIT status, so that the import
        // toolbar item can act on it.
        Host host = BaseData.run(BaseData.script("\"emr_mapping_relation\": [{\"id\": 61, \"number\": \"MAP1\", \"name\": \"Entity to currency\","
                + " \"model\": 1, \"bizmodel\": 31, \"status\": \"1\", \"origindimfield\": [51], \"targetdimfield\": [52]}]", "emr_mapping_edit",
                "\"model\": 1, \"bizmodel\": 31, \"mapping_id\": 61, \"status\": \"EDIT\"", "{\"item\": \"import\", \"on\": \"advcontoolbarap\"}"));
        // The first row of the sheet is the header, which names the dimension field and its side,
        // source or target. Each row after it is one mapping line. The null path lets
        // BaseData.upload build the workbook from the rows.
        host.step(BaseData.upload("mapping.xlsx", null, rows));
        // btnok runs the import itself. A run that stops at the upload imports nothing.
        host.step("{\"click\": \"btnok\"}");
        return host;
    }

    @Test
    public void rowsComeBackToTheMappingPage() {
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E01", "CNY"}, new String[]{"E02", "USD"});
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入成功。"));
        // 102 is E01 and 403 is USD, so the currency value found shows that the second row, E02 to
        // USD, came back as well.
        assertTrue(out, out.contains("\"own_entity_id\":102") && out.contains("\"tar_currency_id\":403"));
    }

    /** A row typed by hand: its member cell opens the member F7 (the row's id column holds a Long, 0 while empty). */
    @Test
    public void aNewRowsMemberIsPickedByItsF7() {
        // Imports one good row so that the entryshow form has data before a row is added by hand.
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E01", "CNY"});
        host.step("{\"op\": \"newentry\", \"form\": \"emr_mapping_entryshow\"}");
        // Clicking the member cell of the new row opens the member F7, even while that row's id
        // column is still 0.
        host.step("{\"click\": \"own_entity\", \"form\": \"emr_mapping_entryshow\"}");
        BaseData.assertNoException(host);
        assertTrue(BaseData.text(host.getLines()).contains("\"formId\":\"epbs_memberf7\""));
    }

    /** Deleting rows deletes all the rows selected in the grid. */
    @Test
    public void deletesTheSelectedRows() {
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E01", "CNY"}, new String[]{"E02", "USD"});
        // Selects grid rows 0 and 1, which are both imported rows.
        host.step("{\"select\": [0, 1], \"on\": \"entryentity\", \"form\": \"emr_mapping_entryshow\"}");
        // step returns the lines of this step alone, so the assert sees only what the delete
        // produced.
        String out = BaseData.text(host.step("{\"op\": \"deleteentry\", \"form\": \"emr_mapping_entryshow\"}"));
        // An empty rows array shows that every selected row was removed, not just the first one.
        assertTrue(out, out.contains("\"entry\":\"entryentity\",\"rows\":[]"));
    }

    @Test
    public void anUnknownMemberKeepsTheDialogOpen() {
        // E99 matches no entity member.
        Host host = importing(new String[]{"entity(来源)", "currency(目标)"}, new String[]{"E99", "CNY"});
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("导入失败"));
        // A failed import leaves the dialog open so that the file can be corrected.
        assertFalse(host.getView().isClosed());
    }
}
