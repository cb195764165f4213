/*
 * Reads every row of the listed entities that belongs to the context's source model. Each row
 * becomes an ordered map of field to value, and the maps are grouped by entity in list order.
 * Referenced rows are reduced to their primary key and entry collections are left out, so the
 * result holds plain values that can be written as JSON.
 */
package kd.epm.emr.business.model.transfer.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;

/**
 * Exports a model of this app for transfer: the rows of its dimensions, business models,
 * investment change types and exchange rate schemes, each as field to value (a referenced row
 * by its id).
 */
public class EmrModelExportHandler extends ModelExportHandler<EmrModelExportContext> {

    /**
     * Also fixes the key order of the exported map, which is a LinkedHashMap filled in this order.
     */
    public static final String[] ENTITIES = {"epbs_dimension", "emr_bizmodel", "emr_invchangetype", "emr_exchangeratescheme"};

    public EmrModelExportHandler(EmrModelExportContext context) {
        super(context);
    }

    public Map<String, List<Map<String, Object>>> exportModel() {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        for (String entity : ENTITIES) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Asks for every property that the entity's metadata declares, joined as a comma list,
            // so new fields are exported without code changes.
            String fields = EntityMetadataCache.getDataEntityType(entity).getProperties().stream()
                    .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, fields,
                    new QFilter[]{new QFilter("model", "=", context.getSrcModelId())})) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                    Object v = e.getValue();
                    // For example, a row whose model field references model 100 exports model as
                    // 100; a collection value is dropped entirely.
                    if (v instanceof DynamicObject) {
                        values.put(e.getKey(), ((DynamicObject) v).getPkValue());
                    } else if (!(v instanceof DynamicObjectCollection)) {
                        values.put(e.getKey(), v);
                    }
                }
                rows.add(values);
            }
            data.put(entity, rows);
        }
        return data;
    }
}
