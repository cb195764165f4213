// Stand-in for the maker's base-service module (kd.epm.epbs.common): numbers made by a coding rule: a prefix, the date and a counter kept in the store.
package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleUtil {

    /** The next number for the entity, e.g. "emr_artcheck-20261214-0001" (entity epbs_coderule: entity, seq). */
    public static String getCodeRuleNumber(String entity, String dateField) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epbs_coderule", "id,entity,seq",
                new QFilter[] {new QFilter("entity", "=", entity)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("epbs_coderule");
            row.set("entity", entity);
            row.set("seq", 0L);
        }
        long seq = LongUtil.toLong(row.get("seq")) + 1;
        row.set("seq", seq);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return entity + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + String.format("%04d", seq);
    }
}
