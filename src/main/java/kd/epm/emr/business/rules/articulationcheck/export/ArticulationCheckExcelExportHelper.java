/*
 * Builds an in-memory workbook with one sheet, a header row of the column names and one row per
 * selected rule ordered by number, then stores the bytes in the temporary file cache and makes the
 * view download them. Each rule takes two queries: one for its fields and one for its template
 * numbers, which fill the last column.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;

/** Exports articulation check rules to an Excel file the user downloads; the import reads the same columns. */
public class ArticulationCheckExcelExportHelper {
    /** The columns: rule fields, templates as numbers joined by ",". */
    static final String[] HEADS = {"number", "name", "allowamount", "chkeffecttype", "chkreporttype", "status", "description",
            "lformulatemp", "comparetype", "rformulatemp", "templates"};

    private ArticulationCheckExcelExportHelper() {
    }

    public static void downloadExcel(IFormView view, long modelId, Object[] ids) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("artcheck");
            Row head = sheet.createRow(0);
            for (int i = 0; i < HEADS.length; i++) {
                head.createCell(i).setCellValue(HEADS[i]);
            }
            int r = 1;
            for (DynamicObject rule : QueryServiceHelper.query(ArticulationCheckServiceHelper.RULE,
                    "id,number,name,allowamount,chkeffecttype,chkreporttype,status,description,lformulatemp,comparetype,rformulatemp",
                    new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
                Row row = sheet.createRow(r++);
                // All columns but the last are read from the rule by their header name, so each
                // header must also be a queried field; a null value is written as an empty cell.
                for (int i = 0; i < HEADS.length - 1; i++) {
                    Object v = rule.get(HEADS[i]);
                    row.createCell(i).setCellValue(v == null ? "" : v.toString());
                }
                StringBuilder tpls = new StringBuilder();
                // Querying the multi-select template field yields one row per template of the
                // rule; the numbers are joined with commas and no leading comma.
                for (DynamicObject t : QueryServiceHelper.query(ArticulationCheckServiceHelper.RULE, "multitemplate.fbasedataid.number",
                        new QFilter[]{new QFilter("id", "=", rule.getLong("id"))})) {
                    String n = t.getString("multitemplate.fbasedataid.number");
                    if (n != null) {
                        tpls.append(tpls.length() == 0 ? "" : ",").append(n);
                    }
                }
                row.createCell(HEADS.length - 1).setCellValue(tpls.toString());
            }
            book.write(out);
            // The file name carries the model id, e.g. artcheck_5.xlsx, and the cache returns the
            // URL the view downloads from.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("artcheck_" + modelId + ".xlsx", out.toByteArray(), 3600);
            view.download(url);
        } catch (IOException e) {
            // Write failures surface as a business exception carrying the I/O message.
            throw new KDBizException(e.getMessage());
        }
    }
}
