/*
 * Imports book by book: rows are converted with AdjImportHandler.convert, stamped with the
 * scheme's fixed values, optionally limited to and cleared for the replaced members, checked
 * against stored unique keys, and the rest saved through DataAdjustHelper.operateData. The run's
 * state lives in the context: the counts of rows read and saved and the skip tip are written there
 * for the caller to show once read returns.
 */
package kd.epm.emr.business.dataadjust;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;

/**
 * Imports data input rows into the business model. The scheme's fixed values fill and override their fields; a row
 * repeating a stored unique key is skipped with a tip. Replace import deletes the stored rows of the replaced members
 * first and takes only rows of those members. A sheet with a faulty row saves nothing.
 */
public class AdjustDataImportHandler extends ExcelImportHandler<AdjustDataImportContext, Object> {

    public AdjustDataImportHandler(AdjustDataImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        Long modelId = context.getEmrModelCache().getModelId();
        Long bizModelId = context.getBizModel().getId();
        // The unique fields drive both the stored-key lookup and each new row's key, so both sides
        // are keyed alike.
        List<FieldInfo> unique = context.getFields().stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        int skipped = 0;
        boolean cleared = false;
        for (WorkBookData book : books) {
            List<Map<String, Object>> rows = AdjImportHandler.convert(book, context.getFields(), context.getDataRange(), context);
            // Counts every row of the book, faulty ones too, before the fault check.
            context.setAllSizeCount(context.getAllSizeCount() + book.getRows().size());
            // convert has already recorded faults in the book, and any one of them makes the whole
            // book skip saving.
            if (!book.getValidResult().isOk()) {
                continue;
            }
            for (Map<String, Object> row : rows) {
                for (Map.Entry<String, DataSchemeDimFieldConfig> e : context.getScheme().getSchemeConfig().entrySet()) {
                    DataSchemeDimFieldConfig c = e.getValue();
                    // A member number wins over a plain field value; a config with neither leaves
                    // the imported value in place.
                    if (c.getMemberNumber() != null) {
                        row.put(e.getKey(), c.getMemberNumber());
                    } else if (c.getDimFieldValue() != null) {
                        row.put(e.getKey(), c.getDimFieldValue());
                    }
                }
            }
            if (context.isReplace()) {
                // Rows outside the replaced members are dropped before the duplicate check and the
                // save.
                rows.removeIf(r -> !inReplace(r));
                // Stored rows are deleted only once per run, at the first faultless book, so later
                // books never delete rows saved from earlier ones.
                if (!cleared) {
                    cleared = true;
                    List<Map<String, Object>> stored = DataAdjustHelper.queryPageData(null, modelId, bizModelId, 1, Integer.MAX_VALUE).p1;
                    stored.removeIf(r -> !inReplace(r));
                    // The stored rows go in as the delete list, so they are removed by their pkid.
                    DataAdjustHelper.operateData(modelId, bizModelId, null, null, stored, null);
                }
            }
            // Keys of stored rows that the new rows repeat; imported rows carry no pkid, so none
            // is excused as its own stored row.
            Set<String> dup = DataAdjustHelper.getUniqueDbDataKeys(modelId, bizModelId, unique, rows).keySet();
            List<Map<String, Object>> add = new ArrayList<>();
            for (Map<String, Object> r : rows) {
                if (dup.contains(DataAdjustHelper.getDbDataKey(unique, r))) {
                    skipped++;
                } else {
                    add.add(r);
                }
            }
            DataAdjustHelper.operateData(modelId, bizModelId, add, null, null, null);
            context.setImportSizeCount(context.getImportSizeCount() + add.size());
        }
        if (skipped > 0) {
            // The tip is set only when something was skipped, leaving any earlier tip otherwise
            // untouched.
            context.setTip(ResManager.loadKDString("%s行数据已存在，未导入。", "AdjustDataImportHandler_0", "epm-emr-business", skipped));
        }
        return books;
    }

    /**
     * A row is inside when, for every replaced field, its value under the lower case field number
     * is one of that field's member numbers; with no replaced fields every row is inside. Example:
     * {Entity: [E1]} rejects a row whose entity is E2 or missing.
     */
    private boolean inReplace(Map<String, Object> row) {
        for (Map.Entry<String, Set<String>> e : context.getDimReplaceMap().entrySet()) {
            Object v = row.get(e.getKey().toLowerCase(Locale.ENGLISH));
            if (!e.getValue().contains(v == null ? null : v.toString())) {
                return false;
            }
        }
        return true;
    }
}
