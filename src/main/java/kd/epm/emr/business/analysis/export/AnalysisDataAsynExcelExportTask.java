/*
 * Scheduled background task that rebuilds a data query from serialized parameters, writes every
 * returned row to one XLSX sheet and reports the file location back. execute chooses the
 * multi-dimension or the relation query by the runtime type of the parameters. write turns the
 * column list and the result into a workbook stored in the temporary file cache. Column order
 * comes only from the header list, so result values with no matching column are not exported.
 */
package kd.epm.emr.business.analysis.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Background export of a data query's whole result to Excel: "params" (the serialized cube or
 * relation parameters) and "headerList" (the columns). Reports the file's url in "urls" (empty when
 * there is no row).
 */
public class AnalysisDataAsynExcelExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // String.valueOf turns a missing entry into the text "null" before deserializing, so both
        // entries must be present and hold what ObjectSerialUtil produced.
        Object input = ObjectSerialUtil.deSerializedBytes(String.valueOf(params.get("params")));
        List<DataQueryColumnInfo> columns = ObjectSerialUtil.deSerializedBytes(String.valueOf(params.get("headerList")));
        AnalysisDataResult result;
        // Dispatch is by runtime type: any object that is not OlapDataQueryParams is cast to
        // RelationDataQueryParams, so a third type fails with ClassCastException.
        if (input instanceof OlapDataQueryParams) {
            OlapDataQueryParams olap = (OlapDataQueryParams) input;
            result = DataQueryMutilHelper.query(olap);
            // Only multi-dimension results have their display text changed before writing;
            // relation results are written as queried.
            DataQueryResultHelper.changeDisplayTextByFmoney(result);
        } else {
            result = DataQueryRelationHelper.query((RelationDataQueryParams) input);
        }
        Map<String, Object> data = new HashMap<>(2);
        // An empty result builds no workbook and reports an empty list, so callers must handle
        // zero urls; otherwise there is exactly one url.
        data.put("urls", result.getRows().isEmpty() ? Collections.emptyList() : Collections.singletonList(write(columns, result)));
        // Hands the url list back through the task framework's custom-data feedback.
        feedbackCustomdata(data);
    }

    private static String write(List<DataQueryColumnInfo> columns, AnalysisDataResult result) {
        // Try-with-resources closes the workbook and the stream on every path, including when
        // saving fails.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("data");
            // The header takes row 0, so data row r goes to sheet row r + 1; e.g. the third result
            // row (r = 2) lands on row 3.
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c).getName());
            }
            for (int r = 0; r < result.getRows().size(); r++) {
                AnalysisDataResultRow dataRow = result.getRows().get(r);
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    // Cells are matched to columns by number, using the row's lowercase fallback;
                    // a number missing from the row gives an empty cell, so later cells do not
                    // shift.
                    Object value = dataRow.getValue(columns.get(c).getNumber());
                    // Every value is written as text through String.valueOf, so numbers appear as
                    // strings in the sheet.
                    row.createCell(c).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            book.write(out);
            // The whole file is built in memory and then stored in the temp file cache under the
            // name dataquery.xlsx; the returned url is what goes into urls.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("dataquery.xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            // IOException is rethrown unchecked, so it escapes execute and fails the task instead
            // of reporting an empty list.
            throw new IllegalStateException(e);
        }
    }
}
