/*
 * Builds an .xlsx workbook in memory from static share factor rows and hands it to the form view
 * as a download. The header row holds each field's number, followed by a last "value" column.
 * ShareFactorDetailsExcelImportHandler reads these same column names back, so the two classes must
 * stay in step. For each field, a data row finds its cell by matching the field number against the
 * row's column data.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;

/** Exports static share factor rows to an Excel file the user downloads: a column per field number, then the value. */
public class ShareFactorDetailExcelExportHelper {
    /**
     * Header of the last column. The import handler reads the value under this same key, so
     * renaming it on one side only breaks re-importing an exported file.
     */
    static final String VALUE = "value";

    private ShareFactorDetailExcelExportHelper() {
    }

    public static void downloadExcel(IFormView view, Long modelId, List<FieldInfo> fields, List<ShareFactorStaticEntryDataVO> rows,
            String type, String valueType) {
        // Try-with-resources closes both the workbook and the stream. An IOException from writing
        // is rethrown as a KDBizException carrying only its message.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("sharefactor");
            Row head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(fields.get(i).getNumber());
            }
            head.createCell(fields.size()).setCellValue(VALUE);
            // Row 0 is the header, so data rows start at 1.
            int r = 1;
            for (ShareFactorStaticEntryDataVO vo : rows) {
                Row row = sheet.createRow(r++);
                for (int i = 0; i < fields.size(); i++) {
                    Object val = null;
                    // The whole column list is scanned and the last matching column wins. A field
                    // with no matching column gives an empty cell.
                    for (ShareFactorStaticEntryDataVO.ColData col : vo.getColDataList()) {
                        if (fields.get(i).getNumber().equals(col.getNumber())) {
                            val = col.getVal();
                        }
                    }
                    row.createCell(i).setCellValue(val == null ? "" : val.toString());
                }
                // A null value becomes an empty cell, which the import later treats as "no value"
                // rather than as an error.
                row.createCell(fields.size()).setCellValue(vo.getValue() == null ? "" : vo.getValue());
            }
            book.write(out);
            // The file name is built from the model id, type and value type. The bytes are stored
            // in the temp file cache, which returns the URL the view downloads.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("sharefactor_" + modelId + "_" + type + "_" + valueType + ".xlsx", out.toByteArray(), 3600);
            view.download(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
