/*
 * Imports templates read from a checked export file into one model and catalog, and reports how
 * many rows were added and why the others were refused. doImport runs after
 * TemplateImportValidator.validate, whose package supplies one field map per template. Each map is
 * checked against the database, turned into a new emr_templateentity row, and collected. All rows
 * are then saved in one call. Versions that share a number also share one freshly made group id.
 */
package kd.epm.emr.business.template.importexport.impor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportResult;

/** Adds the templates of a checked file to a model's catalog; a template whose number exists or whose business domain is missing is refused. */
public class TemplateImportService {

    /**
     * Builds every accepted row before saving, so refusals never stop the rest. A refused template
     * only adds a message. The result is partial when some are refused: success is false while
     * successCount still counts the saved rows.
     */
    public TemplateImportResult doImport(TemplateImportPackage pkg, Long modelId, Long catalogId) {
        TemplateImportResult result = new TemplateImportResult();
        List<String> errors = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        // the versions of one group share its number: they are saved into one new group
        Map<String, Long> groups = new HashMap<>();
        for (Map<String, Object> t : pkg.getTemplates()) {
            // The validator refuses blank numbers, so this never becomes the text "null" for a
            // package it produced.
            String number = String.valueOf(t.get("number"));
            // Only existing database rows are checked, not rows built earlier in this loop.
            // Several versions of one number in the file therefore all pass and are saved
            // together.
            if (QueryServiceHelper.exists("emr_templateentity",
                    new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)})) {
                errors.add(ResManager.loadKDString("模板%s已存在", "TemplateImportService_0", "epm-emr-business", number));
                continue;
            }
            Object domainNumber = t.get("businessdomain");
            // A template with no businessdomain key skips the query and is refused below, just
            // like a number that matches no domain of this model.
            DynamicObject domain = domainNumber == null ? null : QueryServiceHelper.queryOne("emr_businessdomain", "id",
                    new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", domainNumber.toString())});
            if (domain == null) {
                errors.add(ResManager.loadKDString("模板%1$s的业务模型%2$s不存在", "TemplateImportService_1", "epm-emr-business", number, domainNumber));
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("emr_templateentity");
            row.set("model", kd.epm.emr.business.template.model.TemplateInfo.refRow("epbs_model", modelId));
            row.set("number", number);
            row.set("name", t.get("name"));
            row.set("templatecatalog", kd.epm.emr.business.template.model.TemplateInfo.refRow("emr_templatecatalog", catalogId));
            row.set("businessdomain", kd.epm.emr.business.template.model.TemplateInfo.refRow("emr_businessdomain", domain.getLong("id")));
            row.set("templatetype", t.get("templatetype"));
            row.set("description", t.get("description"));
            // A missing version number defaults to 1. Any other value is parsed from its text, so
            // a non-numeric value makes BigDecimal throw and ends the whole import before anything
            // is saved.
            row.set("versionnumber", t.get("versionnumber") == null ? BigDecimal.ONE : new BigDecimal(t.get("versionnumber").toString()));
            // The first template of a number creates a new global id, and later ones reuse it. Two
            // versions of "T01" get one group, while "T02" gets another.
            row.set("group", groups.computeIfAbsent(number, k -> DB.genGlobalLongId()));
            row.set("data", t.get("data"));
            rows.add(row);
        }
        // Nothing is saved when every template was refused.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        result.successCount = rows.size();
        result.success = errors.isEmpty();
        // Messages are joined with a full-width semicolon. When there were no refusals, errorMsg
        // is null rather than empty.
        result.errorMsg = errors.isEmpty() ? null : String.join("；", errors);
        return result;
    }
}
