/*
 * Helpers shared by the template tests: a base-data fragment for one model, a builder for
 * DataAreaSetting objects with row floats, and a filter over the lines a Host records. Each
 * recorded line is a JSON object whose change field names its kind, and lines() depends on that.
 */
package kd.epm.emr.formplugin.template;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import standin.Host;

/** What the template job tests share: the base data of a model, areas to hand to the pages, and reading the host's lines. */
final class TemplateJobs {
    private TemplateJobs() {
    }

    /** A model with one business domain and one multidimensional business model. */
    static final String MODEL = "\"epbs_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model 1\"}],"
            + "\"emr_businessdomain\": [{\"id\": 3, \"number\": \"D1\", \"name\": \"Domain 1\", \"model\": 1}],"
            + "\"emr_bizmodel\": [{\"id\": 5, \"number\": \"BM1\", \"name\": \"Balance\", \"model\": 1, \"type\": \"1\", \"businessdomainid\": 3}]";

    /** An area of business model BM1 on the range, with a row float at each of the header positions given. */
    static DataAreaSetting area(String id, String range, int... floatRows) {
        // Builds a single row header, Dimension/Account. Each value in floatRows is an index into
        // that header's objects.
        DataAreaSetting a = new DataAreaSetting(id);
        a.setAreaRange(range);
        a.setBizModelNum("BM1");
        a.setBizModelId(5L);
        HeaderInfo h = new HeaderInfo("Dimension", "Account");
        a.getRowHeaders().add(h);
        java.util.List<IFloatInfo> floats = new java.util.ArrayList<>();
        for (int r : floatRows) {
            // Pads the header with plain objects A0, A1 and so on until the float lands at index
            // r. For example, floatRows 2, 4 gives A0, A1, F2, A3, F4. Rows must be ascending and
            // distinct; otherwise a float is appended past index r while its offsets still say r.
            while (h.getHeaderObjects().size() < r) {
                h.getHeaderObjects().add(new HeaderObject(false, "A" + h.getHeaderObjects().size(), "a", "1"));
            }
            HeaderObject o = new HeaderObject(true, "F" + r, "float", "1");
            h.getHeaderObjects().add(o);
            DataAreaSetting.FloatInfo f = new DataAreaSetting.FloatInfo();
            // The float covers only header row r, from offset r to offset r.
            f.setRow_offset(r);
            f.setRowEnd_offset(r);
            f.setFloatParameterSettingInfo(new FloatParameterSetting());
            floats.add(f);
        }
        a.setFloatInfos(floats, true);
        return a;
    }

    /** The lines of a change kind ("return", "message", "open", "store", "exception", ...). */
    static List<JSONObject> lines(Host host, String change) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        // Parses each line as a JSON object and keeps the matching ones in the host's order.
        for (String l : host.getLines()) {
            JSONObject o = JSON.parseObject(l);
            if (change.equals(o.getString("change"))) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Serializes with fastjson's default settings.
     */
    static String json(Object o) {
        return JSON.toJSONString(o);
    }
}
