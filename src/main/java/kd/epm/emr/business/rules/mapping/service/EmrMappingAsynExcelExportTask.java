/*
 * Runs as a scheduled task that builds an xlsx from mapping rows and returns a temporary download
 * url. execute reads ids and rows from params and falls back to the saved rows of mappingId when
 * none were chosen. write then lays out a header row and one sheet row per mapping row, and cells
 * places each cell under its field's column. Column order comes from the field id lists, not the
 * cells, so a row missing a field leaves that column blank.
 */
package kd.epm.emr.business.rules.mapping.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Background export of a mapping's rows to Excel: the rows chosen on the page ("selectData"), or
 * all saved rows of the mapping. One column per origin field, then per target field. Reports the
 * file's download url in "urls" (empty when there is nothing to export).
 */
public class EmrMappingAsynExcelExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        long modelId = LongUtil.toLong(params.get("modelId"));
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(LongUtil.toLong(params.get("bizModelId")));
        // Field id lists arrive as JSON text, and their order fixes the column order of both the
        // header and the data.
        List<Long> originIds = JSONUtils.parseArray(String.valueOf(params.get("originDimFieldIds")), Long.class);
        List<Long> targetIds = JSONUtils.parseArray(String.valueOf(params.get("targetDimFieldIds")), Long.class);
        // Chosen rows arrive as JSON row objects; an absent or empty selection means everything
        // saved is exported.
        List<EmrMappingRelationEntryRowVo> rows = params.get("selectData") == null ? null
                : JSONUtils.parseArray(String.valueOf(params.get("selectData")), EmrMappingRelationEntryRowVo.class);
        if (rows == null || rows.isEmpty()) {
            rows = savedRows(params.get("mappingId"));
        }
        Map<String, Object> result = new HashMap<>(2);
        // Gives a single url when there are rows and an empty list otherwise; no workbook is built
        // for zero rows.
        result.put("urls", rows.isEmpty() ? Collections.emptyList() : Collections.singletonList(write(bizModel, originIds, targetIds, rows)));
        // Passes the result map back to the task's caller as custom data.
        feedbackCustomdata(result);
    }

    private static List<EmrMappingRelationEntryRowVo> savedRows(Object mappingId) {
        List<EmrMappingRelationEntryRowVo> rows = new ArrayList<>();
        // Loads only the rows; an unknown id gives no rows rather than an error.
        DynamicObject mapping = EmrMappingRelationServiceHelper.loadOneMappingRelation("mappingentry", mappingId);
        if (mapping != null) {
            for (DynamicObject entry : mapping.getDynamicObjectCollection("mappingentry")) {
                // Each side is parsed from the JSON the editor saved; the row constructor turns a
                // null list into an empty one.
                rows.add(new EmrMappingRelationEntryRowVo(
                        JSONUtils.parseArray(entry.getString("originmappingtext"), EmrMappingRelationEntryVo.class),
                        JSONUtils.parseArray(entry.getString("targetmappingtext"), EmrMappingRelationEntryVo.class)));
            }
        }
        return rows;
    }

    private static String write(BizModelBean bizModel, List<Long> originIds, List<Long> targetIds, List<EmrMappingRelationEntryRowVo> rows) {
        // Both resources close when the block ends, after the bytes have been taken.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet("mapping");
            Row head = sheet.createRow(0);
            int c = 0;
            for (Long id : originIds) {
                IBizModelDim field = bizModel.getBizModelDim(id);
                // Headers use the same name helpers the importer matches against; a field not
                // found in the business model is headed by its raw id.
                head.createCell(c++).setCellValue(EmrMappingEditPluginHelper.getOriginName(field == null ? String.valueOf(id) : field.getNumber()));
            }
            for (Long id : targetIds) {
                IBizModelDim field = bizModel.getBizModelDim(id);
                head.createCell(c++).setCellValue(EmrMappingEditPluginHelper.getTargetName(field == null ? String.valueOf(id) : field.getNumber()));
            }
            for (int r = 0; r < rows.size(); r++) {
                // Data starts at sheet row 1, directly under the header at row 0.
                Row row = sheet.createRow(r + 1);
                int col = 0;
                // Target columns continue after the last origin column; for example, with 2 origin
                // and 3 target ids, the targets fill columns 2 to 4.
                col = cells(row, col, originIds, rows.get(r).getOriginEntryVoList());
                cells(row, col, targetIds, rows.get(r).getTargetEntryVoList());
            }
            book.write(out);
            // Stores the bytes in the temporary file cache as mapping.xlsx, with a lifetime
            // argument of 3600, and returns the url.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("mapping.xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            // IO failures surface from execute as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static int cells(Row row, int col, List<Long> fieldIds, List<EmrMappingRelationEntryVo> cells) {
        for (Long fieldId : fieldIds) {
            Object value = null;
            // Scans every cell, so if two cells share a field id the last one wins; with no match,
            // the column gets an empty string.
            for (EmrMappingRelationEntryVo cell : cells) {
                if (fieldId.equals(cell.getFieldId())) {
                    value = cell.getMemberOrValue();
                }
            }
            row.createCell(col++).setCellValue(value == null ? "" : String.valueOf(value));
        }
        // Returns the next free column so the same row can be continued.
        return col;
    }
}
