/*
 * Tests the where-used report that the dimension manager opens for a selected dimension. After a
 * member is picked in the member F7, the report's entryentity grid lists each stored row that
 * references it, with the row's number, entity and field. The second test also checks that the F7
 * offers only the members of the selected dimension.
 */
package kd.epm.emr.formplugin.member;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The where-used report of the dimension manager lists the stored rows that hold the member picked among the dimension's members. */
public class EmrMemberRefReportFromPluginTest {

    /**
     * Selects dimension 14 (Currency) and picks member 403 in the report's member F7.
     */
    @Test
    public void aPickedMemberListsWhereItIsUsed() {
        // entity E02 keeps its accounts in USD
        Host host = BaseData.run(BaseData.script("", "emr_dimension", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [14]},"
                + "{\"item\": \"btn_memberref\", \"on\": \"toolbarap\"}, {\"f7\": \"member\"}, {\"pick\": [403]}")
                .replace("\"name\": \"Entity 02\",", "\"name\": \"Entity 02\", \"currency\": 403,"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // The first grid row must be E02 in emr_structofentity, found through its currency field.
        assertTrue(out, out.contains("\"entry\":\"entryentity\",\"rows\":[{\"refnumber\":\"E02\",\"refentity\":\"emr_structofentity\",\"reffield\":\"currency\""));
    }

    /**
     * Selects dimension 12 (Year) and picks FY2024 (202), which indicator IDX references through
     * its year field.
     */
    @Test
    public void theMemberF7ListsTheMembersOfThePageDimension() {
        // an indicator of FY2024, reported from the Year dimension
        Host host = BaseData.run(BaseData.script("\"emr_indexinfo\": [{\"id\": 951, \"number\": \"IDX\", \"name\": \"Index\", \"model\": 1,"
                + " \"year\": {\"$ref\": \"epbs_fymembertree\", \"id\": 202}}]", "emr_dimension", "", "{\"set\": \"model\", \"value\": 1}, {\"select\": [12]},"
                + "{\"item\": \"btn_memberref\", \"on\": \"toolbarap\"}, {\"f7\": \"member\"}, {\"pick\": [202]}"));
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        // FY2024 is listed and the currency member CNY is not, so the F7 is limited to the
        // selected dimension.
        assertTrue(out, out.contains("\"FY2024\"") && !out.contains("\"CNY\""));
        assertTrue(out, out.contains("\"rows\":[{\"refnumber\":\"IDX\",\"refentity\":\"emr_indexinfo\",\"reffield\":\"year\""));
    }
}
