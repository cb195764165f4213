/*
 * Turns a JSON launch parameter into the remembered selection of the report list. It also opens
 * list forms in new main tabs, passing custom parameters.
 */
package kd.epm.emr.business.report.helper;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;

/** Opening the report list and the lists it leads to. */
public class ReportListHelper {

    /**
     * The selection a report list is opened with, as JSON {"model": id, "rptscheme": id, "dimvals": {dimension: member id}}:
     * null when it is not JSON or names a model the user may not open.
     */
    public static UserMemoryBean getUserMemoryBeanFromCustomParam(String param, Supplier<Collection<Long>> modelIds) {
        JSONObject json;
        try {
            // Any runtime parse failure makes the whole selection null instead of throwing.
            json = JSON.parseObject(param);
        } catch (RuntimeException e) {
            return null;
        }
        Long modelId = json == null ? null : json.getLong("model");
        // The supplier is only called once a model id has been found. Example: {"model":5} with
        // allowed ids [3] gives null.
        if (modelId == null || !modelIds.get().contains(modelId)) {
            return null;
        }
        UserMemoryBean bean = new UserMemoryBean(new UserMemoryProp("emr", "emr_report_list"));
        bean.setModelId(modelId);
        // The scheme and the dimension values are optional, and absent keys leave the bean holding
        // only its model.
        if (json.get("rptscheme") != null) {
            bean.putLinkValue("rptscheme", json.getLong("rptscheme"));
        }
        if (json.getJSONObject("dimvals") != null) {
            bean.replaceJson("dimvals", json.getJSONObject("dimvals"));
        }
        return bean;
    }

    /** Opens a list of the entity in a new tab of the page id, with the parameters. */
    public static void showListForm(IFormView view, Map<String, ?> params, String formId, String billFormId, String pageId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(billFormId);
        p.setPageId(pageId);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Enum values are passed by their constant name, and other values go unchanged.
        params.forEach((k, v) -> p.setCustomParam(k, v instanceof Enum ? ((Enum<?>) v).name() : v));
        view.showForm(p);
    }
}
