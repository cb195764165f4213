/*
 * Opens the filter dimension form by its plugin class name, passing a JSON list of dimension maps
 * and a JSON list of the current filter numbers. It checks that the current filter row is
 * preselected, then selects other rows and confirms.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Host;

/** The filter dimension setting lists the dimensions passed, ticks the current filter ones and returns the ticked numbers. */
public class SetFilterDimTest {

    @Test
    public void returnsTheNumbersOfTheTickedDimensions() {
        standin.Store.get().reset();
        Host host = Host.run("{"
                + "\"form\": \"" + SetFilterDimPlugin.class.getName() + "\", \"params\": {"
                + "\"dimMaps\": \"[{\\\"number\\\":\\\"Entity\\\",\\\"name\\\":\\\"Entity\\\"},{\\\"number\\\":\\\"Currency\\\",\\\"name\\\":\\\"Currency\\\"},"
                + "{\\\"number\\\":\\\"Account\\\",\\\"name\\\":\\\"Account\\\"}]\", \"filterDims\": \"[\\\"Currency\\\"]\"}}");
        String text = host.getLines().toString();
        // the current filter dimension Currency (row 1) comes ticked
        assertTrue(text, text.contains("\"method\":\"selectRows\",\"args\":[\"[1]\",0]") && !text.contains("exception"));
        // Selecting rows 0 and 2 replaces the initial selection of row 1, so Currency is absent
        // from the returned list of Entity and Account.
        host.step("{\"select\": [0, 2], \"on\": \"entryentity\"}");
        text = host.step("{\"click\": \"btnok\"}").toString();
        assertTrue(text, text.contains("\"change\":\"return\",\"form\":\"setfilterdimplugin\",\"data\":\"[\\\"Entity\\\",\\\"Account\\\"]\"")
                && text.contains("\"change\":\"close\""));
    }
}
