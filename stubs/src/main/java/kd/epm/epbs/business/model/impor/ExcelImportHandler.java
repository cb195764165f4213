// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.impor): reads an Excel workbook into its import context; subclasses write the rows.
package kd.epm.epbs.business.model.impor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.ImportContext;

public class ExcelImportHandler<C extends ImportContext, R> {
    protected final C context;

    public ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /** One WorkBookData per sheet, row 1 giving the column names; all rows also go to the context. */
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(in)) {
            for (Sheet sheet : wb) {
                WorkBookData book = new WorkBookData(sheet.getSheetName());
                Row head = sheet.getRow(sheet.getFirstRowNum());
                for (int r = sheet.getFirstRowNum() + 1; head != null && r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Cell h : head) {
                        values.put(fmt.formatCellValue(h), fmt.formatCellValue(row.getCell(h.getColumnIndex())));
                    }
                    book.getRows().add(values);
                    context.getExcelDataList().add(values);
                }
                books.add(book);
            }
        }
        return books;
    }
}
