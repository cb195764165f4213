/*
 * Loads the operation records of one bill as full entity objects, in optime order.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The operation records of data adjust bills (emr_dataadjbilloprecord: bill, operation, operator, optime, opinion). */
public class DataAdjustBillOpRecordHelper {
    public static final String ENTITY = "emr_dataadjbilloprecord";

    private DataAdjustBillOpRecordHelper() {
    }

    public static List<DynamicObject> getOpRecordList(Long modelId, Long bizModelId, Long billId) {
        List<DynamicObject> list = new ArrayList<>();
        // The filter uses the bill id alone and sorts ascending by optime, so the oldest record
        // comes first.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", new QFilter[]{new QFilter("bill", "=", billId)}, "optime")) {
            list.add(row);
        }
        return list;
    }
}
