/*
 * Turns the rows of uploaded workbooks into maps keyed by lower case field number, checking each
 * cell against its field: required, member of the field's dimension, decimal, and inside the
 * scheme's data range. read lets the base handler parse the stream, runs convert over each
 * workbook with the context's fields and range, and stores every accepted row in the context.
 * Faults go into each workbook's valid result. convert is static so that AdjustDataImportHandler
 * reuses the same checks book by book.
 */
package kd.epm.emr.business.dataadjust;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Reads rows for a data entry page: columns are field numbers or names; each row becomes field number to value
 * (members by number). Rows over the limit, without a required value, with an unknown member or outside the
 * scheme's data range are reported; the rows read replace the context's data list.
 */
public class AdjImportHandler extends ExcelImportHandler<AdjImportContext, Object> {

    public AdjImportHandler(AdjImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (WorkBookData book : books) {
            // Rows accumulate over all workbooks, so the limit is checked against the running
            // total and the error lands on each book read once the total is over it; with two
            // books of 600 rows and a limit of 1000, only the second is marked.
            rows.addAll(convert(book, context.getFields(), context.getDataRange(), context));
            if (rows.size() > context.getLimit()) {
                book.getValidResult().addError(ResManager.loadKDString("导入数据超过%s行。", "AdjImportHandler_0", "epm-emr-business", context.getLimit()));
            }
        }
        // The context gets the converted rows even from books that received errors; callers decide
        // by the books' valid results.
        context.setExcelDataList(rows);
        return books;
    }

    /** The book's rows as field number to value; the rows with a fault are reported in the book and left out. */
    static List<Map<String, Object>> convert(WorkBookData book, List<FieldInfo> fields, Map<String, DataAdjRangeDetail> range,
                                             AdjImportContext ctx) {
        List<Map<String, Object>> result = new ArrayList<>();
        int line = 1;
        for (Map<String, Object> row : book.getRows()) {
            line++;
            Map<String, Object> data = new LinkedHashMap<>();
            // Only the last fault of a row is kept for the message; any fault drops the whole row,
            // but the remaining cells are still checked.
            String error = null;
            for (FieldInfo f : fields) {
                // A column is found by exact field number, then lower case number, then field
                // name, so headers written as numbers or as names both work.
                Object v = row.containsKey(f.getNumber()) ? row.get(f.getNumber())
                        : row.containsKey(f.getLowerCaseNumber()) ? row.get(f.getLowerCaseNumber()) : row.get(f.getName());
                String text = v == null ? "" : v.toString().trim();
                if (text.isEmpty()) {
                    // An empty optional cell is left out of the row map entirely rather than
                    // stored as null.
                    if (f.isRequest()) {
                        error = ResManager.loadKDString("第%1$s行%2$s不能为空。", "AdjImportHandler_1", "epm-emr-business", line, f.getName());
                    }
                    continue;
                }
                Object value = text;
                // A non-zero dimension id marks a dimension field: its text must be a member
                // number, and the member's number replaces the text.
                if (f.getDimId() != null && f.getDimId() != 0L) {
                    // Without a context no member can be looked up, so every filled dimension cell
                    // fails as unknown.
                    MemberBean m = ctx == null ? null
                            : DataAdjustHelper.getMemberBean(ctx.getEmrModelCache(), ctx.getBizModel().getId(), f.getNumber(), text);
                    if (m == null) {
                        error = ResManager.loadKDString("第%1$s行%2$s成员%3$s不存在。", "AdjImportHandler_2", "epm-emr-business", line, f.getName(), text);
                        continue;
                    }
                    value = m.getNumber();
                } else if (f.getType() != null && f.getType().isDecimal()) {
                    try {
                        value = new java.math.BigDecimal(text);
                    } catch (NumberFormatException e) {
                        error = ResManager.loadKDString("第%1$s行%2$s不是数值。", "AdjImportHandler_3", "epm-emr-business", line, f.getName());
                        continue;
                    }
                }
                // The range check sees the converted value: the member number, the BigDecimal, or
                // else the trimmed text.
                if (!DataAdjustRangeHelper.checkDataRange(range, f, value)) {
                    error = ResManager.loadKDString("第%1$s行%2$s不在方案的数据范围内。", "AdjImportHandler_4", "epm-emr-business", line, f.getName());
                    continue;
                }
                data.put(f.getLowerCaseNumber(), value);
            }
            if (error == null) {
                result.add(data);
            } else {
                book.getValidResult().addError(error);
            }
        }
        return result;
    }
}
