/*
 * Runs as a scheduled task that writes one business model's data input rows to a single-sheet xlsx
 * workbook and reports where it can be fetched. The rows come either from the selected rows in the
 * parameters or from DataAdjustHelper.queryPageData with the decoded filters and one unlimited
 * page. The columns follow DataAdjustHelper.getFields, so header and values share one field order.
 * The result travels through feedbackCustomdata as a JSON string, so the caller must parse it.
 */
package kd.epm.emr.business.dataadjust;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Tuple;

/**
 * Exports data input rows of a business model ("modelId", "bizModelId") to Excel: the selected rows ("selectData",
 * serialized list of field number to value), else every row the list filter ("condition", JSON list of (field,
 * compare, value)) gives. The header row holds the field numbers, so the file imports again; the download address
 * comes back as taskinfo.data.urls.
 */
public class AdjustDataAsynExcelExportTask extends AbstractTask {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long modelId = LongUtil.toLong(params.get("modelId"));
        Long bizModelId = LongUtil.toLong(params.get("bizModelId"));
        // The field list fixes the column order for the header and for every data row.
        List<FieldInfo> fields = DataAdjustHelper.getFields(modelId, bizModelId);
        List<Map<String, Object>> rows;
        Object select = params.get("selectData");
        try {
            if (select != null) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(select.toString())))) {
                    rows = (List<Map<String, Object>>) in.readObject();
                }
            } else {
                Object condition = params.get("condition");
                List<Tuple<String, String, Object>> filters = new ArrayList<>();
                if (condition != null && !condition.toString().isEmpty()) {
                    // Each JSON object's p1, p2 and p3 become a Tuple that queryPageData turns
                    // into a QFilter of field, compare and value; an empty or missing condition
                    // means no filter and so every row.
                    for (Object o : JSON.parseArray(condition.toString())) {
                        JSONObject t = (JSONObject) o;
                        Tuple<String, String, Object> tuple = new Tuple<>();
                        tuple.p1 = t.getString("p1");
                        tuple.p2 = t.getString("p2");
                        tuple.p3 = t.get("p3");
                        filters.add(tuple);
                    }
                }
                // Page 1 with Integer.MAX_VALUE as limit returns every matching row; .p1 takes the
                // row list and the count is not used.
                rows = DataAdjustHelper.queryPageData(filters, modelId, bizModelId, 1, Integer.MAX_VALUE).p1;
            }
            List<String> urls = new ArrayList<>();
            try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                XSSFSheet sheet = book.createSheet("data");
                XSSFRow head = sheet.createRow(0);
                for (int c = 0; c < fields.size(); c++) {
                    // Header cells hold the field numbers as given, while values below are read by
                    // lower case number, the keys that queryPageData and the import produce.
                    head.createCell(c).setCellValue(fields.get(c).getNumber());
                }
                int r = 1;
                for (Map<String, Object> row : rows) {
                    // Lets the scheduler stop a running export between rows.
                    checkIsStop();
                    XSSFRow line = sheet.createRow(r++);
                    for (int c = 0; c < fields.size(); c++) {
                        Object v = row.get(fields.get(c).getLowerCaseNumber());
                        // Every value is written as text; a missing or null value becomes an empty
                        // string cell.
                        line.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
                book.write(out);
                // The workbook is fully written to the buffer before saving, so the stored bytes
                // are complete; the file name carries the business model id and the cache is given
                // the timeout 3600.
                urls.add(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("data_" + bizModelId + ".xlsx", out.toByteArray(), 3600));
            }
            JSONObject data = new JSONObject();
            data.put("urls", urls);
            JSONObject taskInfo = new JSONObject();
            taskInfo.put("data", data);
            Map<String, Object> custom = new HashMap<>();
            custom.put("taskinfo", taskInfo.toJSONString());
            feedbackCustomdata(custom);
        } catch (IOException | ClassNotFoundException e) {
            // I/O and class lookup failures while reading rows or writing the workbook reach the
            // caller as a KDException carrying only the original message.
            throw new KDException(e.getMessage());
        }
    }
}
