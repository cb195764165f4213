// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): exports the members of a dimension to Excel.
package kd.epm.epbs.formplugin.model.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberExcelExportHelper {

    /** The columns of the member sheet: a member's number, name and its parent's number. */
    protected String[] getColumns() {
        return new String[] {"number", "name", "parent.number"};
    }

    /** Writes the members of the dimension (rows of its member entity) to a workbook and returns its download url. */
    public String export(String dimensionNumber, String memberEntity, long dimensionId) {
        String[] columns = getColumns();
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(dimensionNumber);
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.length; c++) {
                head.createCell(c).setCellValue(columns[c]);
            }
            int r = 1;
            for (DynamicObject m : QueryServiceHelper.query(memberEntity, "id," + String.join(",", columns),
                    new QFilter[] {new QFilter("dimension", "=", dimensionId)}, "number")) {
                Row row = sheet.createRow(r++);
                for (int c = 0; c < columns.length; c++) {
                    Object v = m.get(columns[c]);
                    row.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(dimensionNumber + ".xlsx", out.toByteArray(), 600);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
