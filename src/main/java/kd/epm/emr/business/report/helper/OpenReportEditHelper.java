package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Opening the report records of templates. */
public class OpenReportEditHelper {

    /** The order of template (or report) lists: by catalog order, then number. */
    public static String getListEntryOrderBy(boolean isTemplate) {
        return isTemplate ? "number asc" : "template.number asc";
    }

    /** The templates of the selected rows (the rows are templates, or reports whose template is read when isReport). */
    public static List<Long> getTemplateIds(ListSelectedRowCollection rows, boolean isReport) {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow r : rows) {
            long id = Long.parseLong(String.valueOf(r.getPrimaryKeyValue()));
            if (isReport) {
                DynamicObject report = QueryServiceHelper.queryOne("emr_reportentity", "template.id", new QFilter[] {new QFilter("id", "=", id)});
                if (report != null) {
                    ids.add(report.getLong("template.id"));
                }
            } else {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Opens the report records page of the model for those templates. */
    public static void showFormReportRecords(IFormView view, long modelId, List<Long> templateIds) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("emr_reportrecords");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("templateIds", ObjectSerialUtil.toByteSerialized(new ArrayList<>(templateIds)));
        view.showForm(p);
    }
}
