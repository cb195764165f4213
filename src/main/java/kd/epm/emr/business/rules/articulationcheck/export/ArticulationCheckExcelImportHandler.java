/*
 * Reads the workbook with the base handler, then validates each sheet's rows into rule objects
 * bound to the context's model, business model and scheme. Rows are collected while errors go into
 * the sheet's validation result; only when the sheet has no error are all collected rules saved in
 * one call, after which the cached template-to-rules map of the scheme is dropped so later checks
 * see the imported rules.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;

/**
 * Imports articulation check rules in the columns the export writes. A rule with a number already
 * used in the scheme is updated only for add-and-update; a row without number, name or left
 * formula, or naming an unknown template, is reported. A sheet with any reported row saves nothing.
 */
public class ArticulationCheckExcelImportHandler extends ExcelImportHandler<ArticulationCheckImportContext, Object> {

    public ArticulationCheckExcelImportHandler(ArticulationCheckImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        for (WorkBookData book : books) {
            List<DynamicObject> toSave = new java.util.ArrayList<>();
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                String number = text(row.get("number"));
                if (number.isEmpty() || text(row.get("name")).isEmpty() || text(row.get("lformulatemp")).isEmpty()) {
                    book.getValidResult().addError(ResManager.loadKDString("第%s行编码、名称或公式为空。", "ArticulationCheckExcelImportHandler_0", "epm-emr-business", line));
                    continue;
                }
                // Looks up an existing rule by number within the model and scheme; only its id is
                // loaded here.
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(ArticulationCheckServiceHelper.RULE, "id", new QFilter[]{
                        new QFilter("model", "=", context.getModelId()), new QFilter("reportscheme", "=", context.getSchemeId()), new QFilter("number", "=", number)});
                if (rule != null && context.getOperationType() != MemberOperEnum.ADD_AND_UPDATE) {
                    book.getValidResult().addError(ResManager.loadKDString("第%1$s行编码“%2$s”已存在。", "ArticulationCheckExcelImportHandler_1", "epm-emr-business", line, number));
                    continue;
                }
                if (rule == null) {
                    rule = new ChkFormulaModel().genDynamicObject();
                } else {
                    // Reloaded in full by primary key, as the lookup above loaded only the id and
                    // saving needs every field.
                    rule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), ArticulationCheckServiceHelper.RULE);
                }
                rule.set("model", context.getModelId());
                rule.set("businessmodel", context.getBusinessId());
                rule.set("reportscheme", context.getSchemeId());
                for (String f : new String[]{"number", "name", "chkeffecttype", "chkreporttype", "status", "description", "lformulatemp", "comparetype", "rformulatemp"}) {
                    rule.set(f, text(row.get(f)));
                }
                // The check evaluates leftformula and rightformula, so they are filled from the
                // same cells as the template formula columns.
                rule.set("leftformula", text(row.get("lformulatemp")));
                rule.set("rightformula", text(row.get("rformulatemp")));
                // An empty cell means zero tolerance; non-numeric text makes the BigDecimal
                // constructor throw NumberFormatException.
                rule.set("allowamount", text(row.get("allowamount")).isEmpty() ? BigDecimal.ZERO : new BigDecimal(text(row.get("allowamount"))));
                DynamicObjectCollection tpls = rule.getDynamicObjectCollection("multitemplate");
                // Templates of an updated rule are replaced, not merged.
                tpls.clear();
                boolean ok = true;
                // Blank parts are skipped, so "A,,B" and a trailing comma are accepted; each
                // number is trimmed and looked up within the model.
                for (String t : text(row.get("templates")).split(",")) {
                    if (t.trim().isEmpty()) {
                        continue;
                    }
                    DynamicObject tpl = QueryServiceHelper.queryOne("emr_templateentity", "id", new QFilter[]{
                            new QFilter("model", "=", context.getModelId()), new QFilter("number", "=", t.trim())});
                    if (tpl == null) {
                        book.getValidResult().addError(ResManager.loadKDString("第%1$s行模板“%2$s”不存在。", "ArticulationCheckExcelImportHandler_2", "epm-emr-business", line, t));
                        ok = false;
                        // The first unknown template ends the row; the rule is not collected, and
                        // the sheet error blocks the save anyway.
                        break;
                    }
                    tpls.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(tpl.getLong("id"), "emr_templateentity"));
                }
                if (ok) {
                    toSave.add(rule);
                }
            }
            // All or nothing per sheet: one reported row keeps every valid row of that sheet
            // unsaved too.
            if (book.getValidResult().isOk()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                ArticulationCheckServiceHelper.removeTemplateReportMap(context.getModelId(), context.getBusinessId(), context.getSchemeId());
            }
        }
        return books;
    }

    /**
     * Null becomes empty and values are trimmed, so a cell of spaces counts as empty.
     */
    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
