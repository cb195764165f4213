/*
 * Turns a PivotModel into the JSON messages for the pivot control, each tagged with its method
 * name. setStyleData must run before a message is built, or the message carries no layout.
 */
package kd.epm.emr.business.analysis.pivot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.analysis.pivot.dto.PivotModel;

/** Builds the messages the pivot control is sent: its columns, rows and saved layout. */
public class PivotStyleHelper {

    /** The layout saved with the query (its pivot text) goes with the model. */
    public static void setStyleData(PivotModel pivotModel, String pivotStr) {
        pivotModel.setStyleData(pivotStr);
    }

    /** First load: the whole model, with its id and saved layout. */
    public static JSONObject pivotTreeclickScheme(PivotModel pivotModel) {
        return message("pivotTreeclickScheme", pivotModel);
    }

    /** Refresh: new columns and rows for the open pivot. */
    public static JSONObject pivotUpdate(PivotModel pivotModel) {
        return message("pivotUpdate", pivotModel);
    }

    /** Answer to a layout save or query of the scheme the query's id names. */
    public static JSONObject pivotSchemeSave(Long queryId) {
        JSONObject json = new JSONObject();
        json.put("method", "pivotSchemeSave");
        json.put("schemeId", queryId == null ? null : queryId.toString());
        return json;
    }

    private static JSONObject message(String method, PivotModel pivotModel) {
        JSONObject json = new JSONObject();
        json.put("method", method);
        // Serializing and reparsing copies the model into plain JSON at this moment, so later
        // changes to pivotModel never reach a message already built. The keys come from the
        // model's getters (id, colsFields, data, styleData).
        json.put("PivotModel", JSON.parseObject(JSON.toJSONString(pivotModel)));
        return json;
    }
}
