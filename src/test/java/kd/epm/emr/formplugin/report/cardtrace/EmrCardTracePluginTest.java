/*
 * Builds the serialized trace link that a report passes to the card trace page and opens
 * emr_cardtrace on three rows of emr_bm1data. It then fires a query event and checks the measure,
 * the echoed filters, and the total and count of the matching rows.
 */
package kd.epm.emr.formplugin.report.cardtrace;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import standin.Host;

/** The card trace page shows the business model rows behind a traced value and their total. */
public class EmrCardTracePluginTest {

    @Test
    public void queryShowsTheRowsOfTheMembers() {
        // a report's card trace of the amount of E01 / CNY: the report passes its traced cells serialized
        DataTraceLinkParams link = new DataTraceLinkParams();
        // Same business model id 31 as the KEY_BIZMODEL_ID page parameter below.
        link.setBizModelId(31L);
        DataTraceLinkParams.Measure measure = new DataTraceLinkParams.Measure();
        measure.setMeasureNumber("amount");
        measure.setMeasureValue(100);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("entity", "E01");
        measure.setCommonMemberMap(members);
        link.setMeasureList(Collections.singletonList(measure));
        // The link list is serialized and passed as the params page parameter, together with
        // linkSource "report".
        String params = ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList(link)));
        Host host = BaseData.run(BaseData.script("\"emr_bm1data\": [{\"id\": 1, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 100},"
                        + "{\"id\": 2, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 20.5}, {\"id\": 3, \"entity\": \"E02\", \"currency\": \"CNY\", \"amount\": 7}]",
                "emr_cardtrace", "\"KEY_MODEL_ID\": \"1\", \"KEY_BIZMODEL_ID\": \"31\", \"params\": \"" + params + "\", \"linkSource\": \"report\"",
                "{\"event\": \"query\", \"args\": \"{\\\"filters\\\":{\\\"entity\\\":\\\"E01\\\"}}\"}, {\"event\": \"nosuchevent\", \"args\": \"\"}"));
        // The second event has an unknown name; this check shows it is ignored without an
        // exception.
        BaseData.assertNoException(host);
        String out = BaseData.text(host.getLines());
        assertTrue(out, out.contains("\"measureNumber\":\"amount\"") && out.contains("\"filters\":{\"entity\":\"E01\"}"));
        // The filter keeps rows 1 and 2 (entity E01) and drops row 3. The total is 100 + 20.5 =
        // 120.5 over a count of 2, since currency is not filtered.
        assertTrue(out, out.contains("\"total\":120.5,\"count\":2"));
    }
}
