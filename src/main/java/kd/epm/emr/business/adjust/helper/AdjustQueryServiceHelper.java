/*
 * Turns adjustment entry data into IDynamicRow views, reading it by a flat query or a full entity
 * load according to the load type.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

/** Loads adjustment entries as rows: flat query rows (DataSetRow) or full entity rows (DynamicRow). */
public class AdjustQueryServiceHelper {

    /**
     * The properties are joined with commas into the select list. Rows keep the order the query or
     * load returns them in, and an empty result gives an empty list.
     */
    public static List<IDynamicRow> loadByStrategy(AdjustLoadTypeEnum type, String entityName, Collection<String> properties,
            QFilter[] filters, String orderBy) {
        List<IDynamicRow> rows = new ArrayList<>();
        String select = String.join(",", properties);
        // Any type other than DataSetRow takes the full entity load, whose array is wrapped as a
        // list so both branches are iterated alike.
        Iterable<DynamicObject> data = type == AdjustLoadTypeEnum.DataSetRow
                ? QueryServiceHelper.query(entityName, select, filters, orderBy)
                : java.util.Arrays.asList(BusinessDataServiceHelper.load(entityName, select, filters, orderBy));
        for (DynamicObject d : data) {
            // Each row is a lambda over its object: a field the row's entity type does not declare
            // reads as null, so one caller can ask for fields that only some forms carry.
            rows.add(field -> d.getDataEntityType().getProperties().containsKey(field) ? d.get(field) : null);
        }
        return rows;
    }
}
