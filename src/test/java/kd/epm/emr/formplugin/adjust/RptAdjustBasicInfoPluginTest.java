/*
 * Runs the adjustment list's add item through the host and checks the combined output. The first
 * confirm has a number starting with an underscore and no process set, and is refused. The second
 * confirm follows a valid number and name. The output must show the generated default number and
 * both refusal messages.
 */
package kd.epm.emr.formplugin.adjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The basic info of a new adjustment (the list's "add") gets a new number; a malformed number and a missing process are refused. */
public class RptAdjustBasicInfoPluginTest {
    /**
     * Appended to every step after the add, so each step reaches the basic-info dialog rather than
     * the list that opened it.
     */
    private static final String PAGE = ", \"form\": \"emr_adjust_basicinfo\"";

    @Test
    public void aNewNumberIsOfferedAndBadInputIsRefused() {
        Host host = AdjustData.list(AdjustData.PROCESS,
                "{\"item\": \"btn_addnew\", \"on\": \"toolbarap\"}, {\"set\": \"number\", \"value\": \"_bad\"" + PAGE + "}, {\"click\": \"btnok\"" + PAGE + "},"
                + " {\"set\": \"number\", \"value\": \"ADJ09\"" + PAGE + "}, {\"set\": \"name\", \"value\": {\"zh_CN\": \"New adjustment\"}" + PAGE + "},"
                + " {\"click\": \"btnok\"" + PAGE + "}");
        String out = BaseData.text(host.getLines());
        // The pattern needs TZ, then exactly eight digits, then 0001 in the number field's value.
        assertTrue(out, out.matches("(?s).*\"field\":\"number\",\"value\":\"TZ\\d{8}0001\".*"));
        assertTrue(out, out.contains("模板编码不可包含"));
        assertTrue(out, out.contains("过程不能为空。"));
    }
}
