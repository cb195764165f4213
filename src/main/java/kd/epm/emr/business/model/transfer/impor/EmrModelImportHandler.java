/*
 * Writes transferred rows into the target model entity by entity, in the order the map yields
 * them. Each row becomes a new record unless its number is already used in the target model. The
 * records of one entity are saved together, and the count of all records saved is returned.
 */
package kd.epm.emr.business.model.transfer.impor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;

/**
 * Imports transferred rows (entity to rows of field values) into the target model: each row is
 * added as a new row of the target model unless the model already has a row of that number.
 * Returns how many rows were added.
 */
public class EmrModelImportHandler extends ModelImportHandler<EmrModelImportContext> {

    public EmrModelImportHandler(EmrModelImportContext context) {
        super(context);
    }

    public int importModel(Map<String, List<Map<String, Object>>> data) {
        int added = 0;
        for (Map.Entry<String, List<Map<String, Object>>> entity : data.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> values : entity.getValue()) {
                Object number = values.get("number");
                // Rows without a number skip the check and are always added; the check sees only
                // saved rows, not the ones collected earlier in this loop.
                if (number != null && QueryServiceHelper.exists(entity.getKey(), new QFilter[]{
                        new QFilter("model", "=", context.getTarModelId()), new QFilter("number", "=", number)})) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                for (Map.Entry<String, Object> v : values.entrySet()) {
                    // The source id is dropped so the new record gets its own; every other field
                    // is copied as exported.
                    if (!"id".equals(v.getKey())) {
                        row.set(v.getKey(), v.getValue());
                    }
                }
                // Set after the copy, so the exported source model id is always replaced by the
                // target.
                row.set("model", context.getTarModelId());
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            added += rows.size();
        }
        return added;
    }
}
