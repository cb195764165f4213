/*
 * Writes the chosen exchange rates to one sheet of an xlsx workbook and lets the user download it.
 * The header row holds the HEADS names, and each rate becomes one row of text cells in id order.
 * The workbook is put in the temporary file cache and the view is pointed at its URL. The import
 * handler reads the same column names back.
 */
package kd.epm.emr.business.exchangerate;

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

/** Exports chosen exchange rates to an Excel file the user downloads; the import reads the same columns. */
public class ExchangeRateExcelExportHelper {

    /** Column heads, then the queried fields they come from. */
    static final String[] HEADS = {"year", "period", "source", "target", "beginyear", "boyaveragerate", "boyuserdefinedrate",
            "periodend", "average", "userdefine", "precision"};
    /**
     * The first field, id, is used only for ordering; head i is filled from field i + 1, so HEADS
     * and this list must stay in the same order.
     */
    private static final String FIELDS = "id,year.number,period.number,source.number,target.number,beginyear,boyaveragerate,"
            + "boyuserdefinedrate,periodend,average,userdefine,precision";

    private ExchangeRateExcelExportHelper() {
    }

    public static void downloadExcel(IFormView view, Long modelId, Long[] rateIds) {
        // Both the workbook and the byte buffer close when the block exits, including when it
        // exits with an exception.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("exchangerate");
            Row head = sheet.createRow(0);
            for (int i = 0; i < HEADS.length; i++) {
                head.createCell(i).setCellValue(HEADS[i]);
            }
            // Row 0 is the header, so data starts at row 1.
            int r = 1;
            for (DynamicObject rate : QueryServiceHelper.query(ExchangeRateService.RATE, FIELDS,
                    new QFilter("id", "in", rateIds).toArray(), "id")) {
                Row row = sheet.createRow(r++);
                String[] fields = FIELDS.split(",");
                for (int i = 0; i < HEADS.length; i++) {
                    // Takes the referenced members' numbers rather than their ids, so the import
                    // can resolve them again by number.
                    Object value = rate.get(fields[i + 1]);
                    // Empty cells are written for null values, and numbers are written as text.
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            book.write(out);
            // The file name carries the model id, for example exchangerate_7.xlsx, and the cache
            // entry is given a timeout of 3600.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("exchangerate_" + modelId + ".xlsx", out.toByteArray(), 3600);
            view.download(url);
        } catch (IOException e) {
            // Rethrows a write failure as a business exception with the same message.
            throw new KDBizException(e.getMessage());
        }
    }
}
